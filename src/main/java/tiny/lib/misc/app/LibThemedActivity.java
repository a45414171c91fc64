package tiny.lib.misc.app;

import android.os.Bundle;

/**
 * Activity whose subclasses pick their theme and read their start arguments from the launch intent.
 */
public class LibThemedActivity extends LibActivity {

    /**
     * The extras of the intent that started this activity, or null when it has none.
     */
    public Bundle getLaunchExtras() {
        return getIntent().getExtras();
    }
}
