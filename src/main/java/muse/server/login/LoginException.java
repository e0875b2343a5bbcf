package muse.server.login;

/**
 * The LoginException class provides the server side representation of errors
 * that occur when MUSE clients and servers attempt to logon to the server
 */
public class LoginException extends RuntimeException {
    public LoginException() {
        super();
    }

    public LoginException(String msg) {
        super(msg);
    }
}
