/*
 * TextView whose two constructors both turn on all-caps, so text shows in capitals while getText
 * keeps its own case.
 */
package tiny.lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows its text in capitals.
 */
public class TextCapsView extends TextView {

    public TextCapsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(true);
    }

    public TextCapsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAllCaps(true);
    }
}
