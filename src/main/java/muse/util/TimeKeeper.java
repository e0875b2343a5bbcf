/*
 * Keeps static game and raw clocks that can be paused: pausing freezes both readings, and on
 * resume the paused span, measured with system time, is subtracted from later readings. init must
 * run first, or readings log a warning. Game time reads the LongSource given to setTimeSource,
 * while raw and system time read Utility.getTime. Named Clock objects for world, rendering and raw
 * use are built lazily, a primary and a secondary of each, and cached in static fields.
 */
package muse.util;

import muse.entity.Entity;
import muse.jni.utility.Utility;

public class TimeKeeper {
    static Utility utility;
    static LongSource timeSource;
    static long frozenGameTime;
    static long frozenRawTime;
    static boolean paused;
    /**
     * Sum of all finished pauses in system-time units; grows on each unpause and is never reset.
     */
    static long totalPausedTime = 0L;
    static long lastRawTime;
    static boolean initialized = false;
    static Clock worldTimer2;
    static Clock renderingWorldTimer2;
    static Clock rawWorldTimer2;
    static Clock worldTimer1;
    static Clock renderingWorldTimer1;
    static Clock rawWorldTimer1;

    /**
     * Readings taken before this only log a warning with a stack trace; they still return a value.
     */
    public static void init() {
        utility = new Utility();
        initialized = true;
    }

    public static void setTimeSource(LongSource l) {
        timeSource = l;
        refresh();
    }

    public static void refresh() {
        {
            if (!(Entity.isStandAlone) || (!(paused))) {
            }
        }
    }

    public static void setPaused(boolean b) {
        // A call that repeats the current state matches neither branch and changes nothing.
        if (b && (!(paused))) // pause time if paused
        {
            // Snapshots are taken before paused is set, because once paused is true getGameTime
            // and getRawTime would return the old frozen values.
            frozenGameTime = getGameTime();

            frozenRawTime = getRawTime();

            lastRawTime = getSystemTime();

            paused = b;
            DebugLog.debugPrint("Time: paused");
        }

        if (!(b) && paused) // restart time when unpaused
        {
            DebugLog.debugPrint("Time: unpaused");
            paused = b;
            // Example: paused at system time 1000 and resumed at 1500 adds 500, so later game and
            // raw readings are both 500 lower than their sources.
            totalPausedTime += getSystemTime() - lastRawTime;
        }
    }

    public static boolean isPaused() {
        return paused;
    }

    public static long getGameTime() {
        if (!(initialized)) {
            DebugLog
                    .warnWithException(
                            "Time class not already initialized. Modify calling sequence in client/server to initialize class earlier.",
                            new Throwable());
        }

        if (paused) {
            return frozenGameTime;
        }

        // Needs setTimeSource to have been called when not paused, since timeSource starts null.
        return timeSource.getValue() - totalPausedTime;
    }

    public static long getRawTime() {
        if (!(initialized)) {
            DebugLog
                    .warnWithException(
                            "Time class not already initialized. Modify calling sequence in client/server to initialize class earlier.",
                            new Throwable());
        }

        if (paused) {
            return frozenRawTime;
        }

        return Utility.getTime() - totalPausedTime;
    }

    public static long getSystemTime() {
        return Utility.getTime();
    }

    public static Clock getWorldTimer() {
        return getWorldTimer(false);
    }

    /**
     * Each Clock is created on first request and the same instance is returned afterwards; the
     * no-argument overload uses the secondary one, and primary ones get an extra true constructor
     * argument.
     */
    public static Clock getWorldTimer(boolean usePrimary) {
        if (usePrimary) {
            if (worldTimer1 == null) {
                worldTimer1 = new Clock("WorldTimer1[util.Time]",
                        0, true);
            }

            return worldTimer1;
        } else {
            if (worldTimer2 == null) {
                worldTimer2 = new Clock("WorldTimer2[util.Time]",
                        0);
            }

            return worldTimer2;
        }
    }

    public static Clock getRenderingWorldTimer() {
        return getRenderingWorldTimer(false);
    }

    /**
     * Same lazy caching as getWorldTimer, with its own pair of Clock instances.
     */
    public static Clock getRenderingWorldTimer(boolean usePrimary) {
        if (usePrimary) {
            if (renderingWorldTimer1 == null) {
                renderingWorldTimer1 = new Clock(
                        "renderingWorldTimer1[util.Time]", 1, true);
            }

            return renderingWorldTimer1;
        } else {
            if (renderingWorldTimer2 == null) {
                renderingWorldTimer2 = new Clock(
                        "renderingWorldTimer2[util.Time]", 1);
            }

            return renderingWorldTimer2;
        }
    }

    public static Clock getRawWorldTimer() {
        return getRawWorldTimer(false);
    }

    /**
     * Same lazy caching again, for the raw pair.
     */
    public static Clock getRawWorldTimer(boolean usePrimary) {
        if (usePrimary) {
            if (rawWorldTimer1 == null) {
                rawWorldTimer1 = new Clock("rawWorldTimer1[util.Time]",
                        2, true);
            }

            return rawWorldTimer1;
        } else {
            if (rawWorldTimer2 == null) {
                rawWorldTimer2 = new Clock("rawWorldTimer2[util.Time]",
                        2);
            }

            return rawWorldTimer2;
        }
    }
}
