package tiny.lib.ui.preference.meta;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A heading for the preferences declared inside it. Disabling the group disables them too.
 */
public class MetaGroupPreference extends MetaPreference<Object> {

    public MetaGroupPreference(Context context) {
        this(context, null);
    }

    public MetaGroupPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaGroupPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A heading has no action of its own.
        rowView.setClickable(false);
    }
}
