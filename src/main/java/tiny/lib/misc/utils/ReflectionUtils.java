package tiny.lib.misc.utils;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Loads packageName.simpleName, for example the app's BuildConfig.
     */
    public static Class<?> loadClass(String packageName, String simpleName) throws ClassNotFoundException {
        return Class.forName(packageName + "." + simpleName);
    }
}
