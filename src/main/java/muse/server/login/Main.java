package muse.server.login;

/**
 * Provides a <code>public static void main(String[] args)</code> method so
 * that javac can create a class that java can work with.
 */
public class Main {
    public Main() {
    }

    public static final void main(String[] args) {
        new LoginManager(false);
    }
}
