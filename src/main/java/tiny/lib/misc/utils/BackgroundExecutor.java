package tiny.lib.misc.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work off the main thread, on a shared pool or on handler threads of its own.
 */
public final class BackgroundExecutor {

    private static final AtomicInteger threadCount = new AtomicInteger();

    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable r) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            }, "BackgroundExecutor-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private BackgroundExecutor() {
    }

    public static void execute(Runnable r) {
        pool.execute(r);
    }

    /**
     * A handler on a new background thread with the given name; release() ends the thread.
     */
    public static Handler createHandler(String name, Handler.Callback callback) {
        HandlerThread thread = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        return new Handler(thread.getLooper(), callback);
    }

    public static Handler newBackgroundHandler() {
        return createHandler("BackgroundExecutor-handler-" + threadCount.incrementAndGet(), null);
    }

    /**
     * A handler on the main looper.
     */
    public static Handler newHandler(Handler.Callback callback) {
        return new Handler(Looper.getMainLooper(), callback);
    }

    public static UiHandler getMainHandler() {
        return new UiHandler();
    }

    /**
     * Ends the thread of a handler made by createHandler or newBackgroundHandler. Null, and
     * handlers on the main looper, are left alone.
     */
    public static void release(Handler handler) {
        if (handler != null && handler.getLooper() != Looper.getMainLooper()) {
            handler.getLooper().quit();
        }
    }
}
