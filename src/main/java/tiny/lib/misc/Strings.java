package tiny.lib.misc;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;

import tiny.lib.misc.context.AppContext;

/**
 * Process-wide runtime helpers: posting to the main thread, resource strings through AppContext,
 * and a registry of services by type, filled by the Application class.
 */
public final class Strings {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    private Strings() {
    }

    // region main thread

    public static Looper getMainLooper() {
        return Looper.getMainLooper();
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void post(Runnable r) {
        mainHandler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        mainHandler.postDelayed(r, delayMillis);
    }

    public static void runDelayed(Runnable r, long delayMillis) {
        mainHandler.postDelayed(r, delayMillis);
    }

    /**
     * Runs r at once when called on the main thread, otherwise posts it there.
     */
    public static void runOnUiThread(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    // endregion

    // region resources

    public static String format(int resId, Object... args) {
        return AppContext.context.getString(resId, args);
    }

    public static String getString(int resId, Object... args) {
        return AppContext.context.getString(resId, args);
    }

    /**
     * Loads and initialises cls.
     */
    public static void preload(Class<?> cls) throws ClassNotFoundException {
        Class.forName(cls.getName(), true, cls.getClassLoader());
    }

    // endregion

    // region services

    public static <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /**
     * Returns the service registered under type, or null when there is none.
     */
    public static <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public static <T> T getInstance(Class<T> type) {
        return getService(type);
    }

    public static <T> T get(Class<T> type) {
        return getService(type);
    }

    // endregion
}
