// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.qd;

public interface QDConstants {
}
