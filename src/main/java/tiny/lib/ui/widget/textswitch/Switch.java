package tiny.lib.ui.widget.textswitch;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An on/off switch that can show its on and off texts (android:textOn, android:textOff).
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
