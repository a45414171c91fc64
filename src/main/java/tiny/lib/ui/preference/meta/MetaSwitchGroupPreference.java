package tiny.lib.ui.preference.meta;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A switch heading a group: the preferences declared inside it are enabled only while the switch
 * is on.
 */
public class MetaSwitchGroupPreference extends MetaSwitchPreference {

    public MetaSwitchGroupPreference(Context context) {
        this(context, null);
    }

    public MetaSwitchGroupPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaSwitchGroupPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
