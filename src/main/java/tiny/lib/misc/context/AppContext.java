package tiny.lib.misc.context;

import android.app.Application;
import android.content.Context;

/**
 * Process-wide context holder. The Application class fills all three fields in onCreate, before
 * anything else reads them.
 */
public final class AppContext {

    public static Context context;

    public static Context instance;

    public static Application application;

    private AppContext() {
    }
}
