package tiny.lib.misc.utils;

import tiny.lib.misc.Strings;

/**
 * A unit of work for BackgroundExecutor (or for the main thread), with a way back to the main
 * thread for its results.
 */
public abstract class BackgroundTask implements Runnable {

    @Override
    public abstract void run();

    /**
     * Runs r on the main thread: at once when already there, otherwise posted.
     */
    public void onUiThread(Runnable r) {
        Strings.runOnUiThread(r);
    }
}
