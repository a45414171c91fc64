/*
 * Swaps the checkbox of MetaCheckBoxPreference for the library's text Switch widget.
 */
package tiny.lib.ui.preference.meta;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import tiny.lib.ui.widget.textswitch.Switch;

/**
 * A two-state preference shown with a switch.
 */
public class MetaSwitchPreference extends MetaCheckBoxPreference {

    public MetaSwitchPreference(Context context) {
        this(context, null);
    }

    public MetaSwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected CompoundButton createButton(Context context) {
        // Only the button type differs from the parent; checked state, clicks and listeners are
        // inherited unchanged.
        return new Switch(context);
    }
}
