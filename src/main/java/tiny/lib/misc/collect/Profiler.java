package tiny.lib.misc.collect;

import android.os.SystemClock;

import tiny.lib.log.Logger;

/**
 * Times a stretch of code on the current thread: start(), then stop(label) logs the elapsed
 * milliseconds.
 */
public final class Profiler {

    private static final ThreadLocal<Long> startTime = new ThreadLocal<Long>();

    private Profiler() {
    }

    public static void start() {
        startTime.set(SystemClock.elapsedRealtime());
    }

    public static void stop(String label) {
        Long start = startTime.get();
        if (start != null) {
            Logger.debug("Profiler", "%s: %s ms", label, SystemClock.elapsedRealtime() - start);
            startTime.remove();
        }
    }
}
