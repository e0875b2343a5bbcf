package muse.client;

/**
* An executable action.
*/

public interface Performable { void perform(); }
