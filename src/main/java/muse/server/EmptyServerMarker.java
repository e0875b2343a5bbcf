/*
 * Declares an empty public class in the server package, with no members.
 */
package muse.server;

public class EmptyServerMarker {
}
