// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.std.clocks;

import quicktime.QTException;
import quicktime.std.StdQTException;

/**
 * Called once when its time base stops at the end (flag 2, triggerAtStop) or at the start
 * (flag 1, triggerAtStart); callMeWhen arms it again.
 */
public abstract class ExtremesCallBack {
    private final TimeBase timeBase;
    final int flags;

    protected ExtremesCallBack(TimeBase timeBase, int flags) throws QTException {
        this.timeBase = timeBase;
        this.flags = flags;
    }

    public void callMeWhen() throws StdQTException {
        timeBase.arm(this);
    }

    public void cancelAndCleanup() {
        timeBase.disarm(this);
    }

    public abstract void execute();
}
