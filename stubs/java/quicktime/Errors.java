// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime;

public interface Errors {
}
