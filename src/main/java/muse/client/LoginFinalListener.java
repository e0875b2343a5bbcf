/*
 * Callback interface whose single method, loginFinal, takes no arguments and returns nothing.
 */
package muse.client;

public interface LoginFinalListener {
    public void loginFinal();
}
