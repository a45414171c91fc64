package tiny.lib.misc.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the main looper.
 */
public class LibHandler extends Handler {

    public LibHandler() {
        super(Looper.getMainLooper());
    }
}
