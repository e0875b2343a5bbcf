package muse.server;

/**
 * A unit of work that is advanced a step at a time by repeated calls
 * to {@link #update}.
 */
interface Updatable {

    /**
     * Does a bit of work on this task.
     */
    void update();
}
