/*
 * Exposes the preference's generic value as a String through the StringValue interface.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import tiny.lib.misc.app.values.StringValue;
import tiny.lib.ui.preference.meta.MetaPreference;

public class MetaStringPreference extends MetaPreference implements StringValue {

    public MetaStringPreference(Context context) {
        super(context);
    }

    public MetaStringPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetaStringPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String getString() {
        // A stored value that is not a String throws ClassCastException, and a null value is
        // returned as null.
        return (String) getValue();
    }

    public void setString(String value) {
        setValue(value);
    }

}
