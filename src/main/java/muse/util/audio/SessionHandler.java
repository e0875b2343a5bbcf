/*
 * Pairs opening a session, which returns a boolean, with closing it.
 */
package muse.util.audio;

public interface SessionHandler {

    boolean openSession();

    void closeSession();

}
