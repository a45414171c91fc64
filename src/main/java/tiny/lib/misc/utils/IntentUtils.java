package tiny.lib.misc.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import tiny.lib.misc.context.AppContext;

public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * An explicit intent for the given component class of this app.
     */
    public static Intent createIntent(Class<?> cls) {
        return new Intent(AppContext.context, cls);
    }

    public static Intent create(Class<?> cls) {
        return createIntent(cls);
    }

    public static Intent forClass(Class<?> cls) {
        return createIntent(cls);
    }

    public static Intent forActivity(Class<?> cls) {
        return createIntent(cls);
    }

    public static Intent intentFor(Class<?> cls) {
        return createIntent(cls);
    }

    public static Intent byBuilder(Class<?> cls) {
        return createIntent(cls);
    }

    public static Intent newIntent(Class<?> cls) {
        return createIntent(cls);
    }

    /**
     * True when some activity can receive the intent.
     */
    public static boolean canHandle(Intent intent) {
        return intent.resolveActivity(AppContext.context.getPackageManager()) != null;
    }

    /**
     * Opens the store page of packageName, in the market app when one is installed and in the
     * browser otherwise.
     */
    public static void openMarketPage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!canHandle(intent)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        context.startActivity(intent);
    }

    /**
     * Asks the system to uninstall packageName; the user confirms.
     */
    public static void uninstallPackage(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.context.startActivity(intent);
    }

    /**
     * A receiver registered on the application context for the given actions (screen on/off in
     * practice). It stays registered until unregister() is called.
     */
    public static final class ScreenStateReceiver extends BroadcastReceiver {

        public interface ScreenStateListener {
            void onReceive(ScreenStateReceiver receiver, Context context, Intent intent);
        }

        private final ScreenStateListener listener;

        private ScreenStateReceiver(ScreenStateListener listener) {
            this.listener = listener;
        }

        public static ScreenStateReceiver register(ScreenStateListener listener, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            ScreenStateReceiver receiver = new ScreenStateReceiver(listener);
            AppContext.context.registerReceiver(receiver, filter);
            return receiver;
        }

        public void unregister() {
            AppContext.context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onReceive(this, context, intent);
        }
    }
}
