// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.std.clocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import quicktime.std.StdQTException;

/**
 * Movie time on the system clock: time runs at rate times scale units a second from the last
 * change. Flag 1 loops; otherwise the time base stops at the end and fires its armed callbacks.
 */
public class TimeBase {
    private static final Timer timer = new Timer("QuickTime stand-in time base", true);

    private final int scale;
    private final int duration;
    private float rate = 0f;
    private int flags = 0;
    private long anchorTime = 0;
    private long anchorMillis = System.currentTimeMillis();
    private TimerTask endTask;
    private final List armed = new ArrayList();

    public TimeBase(int scale, int duration) {
        this.scale = scale;
        this.duration = duration;
    }

    public synchronized void setFlags(int flags) throws StdQTException {
        anchorTime = getTime();
        anchorMillis = System.currentTimeMillis();
        this.flags = flags;
        scheduleEnd();
    }

    public synchronized int getTime() {
        long t = anchorTime + (long) ((System.currentTimeMillis() - anchorMillis) * rate * scale / 1000f);
        if ((flags & 1) != 0 && duration > 0) {
            t = ((t % duration) + duration) % duration;
        } else {
            t = Math.max(0, Math.min(duration, t));
        }
        return (int) t;
    }

    public synchronized void setTime(int time) {
        anchorTime = time;
        anchorMillis = System.currentTimeMillis();
        scheduleEnd();
    }

    public synchronized float getRate() {
        return rate;
    }

    public synchronized void setRate(float rate) {
        anchorTime = getTime();
        anchorMillis = System.currentTimeMillis();
        this.rate = rate;
        scheduleEnd();
    }

    synchronized void arm(ExtremesCallBack callBack) {
        if (!armed.contains(callBack)) {
            armed.add(callBack);
        }
    }

    synchronized void disarm(ExtremesCallBack callBack) {
        armed.remove(callBack);
    }

    private void scheduleEnd() {
        if (endTask != null) {
            endTask.cancel();
            endTask = null;
        }
        if (rate == 0f || (flags & 1) != 0) {
            return;
        }
        long left = (rate > 0f) ? (duration - anchorTime) : anchorTime;
        endTask = new TimerTask() {
            public void run() {
                reachEnd();
            }
        };
        timer.schedule(endTask, Math.max(0L, (long) (left * 1000f / (scale * Math.abs(rate)))));
    }

    private void reachEnd() {
        List fire = new ArrayList();
        synchronized (this) {
            if (rate == 0f) {
                return;
            }
            int trigger = (rate > 0f) ? 2 : 1;
            anchorTime = (rate > 0f) ? duration : 0;
            anchorMillis = System.currentTimeMillis();
            rate = 0f;
            endTask = null;
            for (int i = armed.size() - 1; i >= 0; i--) {
                ExtremesCallBack callBack = (ExtremesCallBack) armed.get(i);
                if ((callBack.flags & trigger) != 0) {
                    fire.add(0, armed.remove(i));
                }
            }
        }
        for (int i = 0; i < fire.size(); i++) {
            ((ExtremesCallBack) fire.get(i)).execute();
        }
    }
}
