/*
 * Stores an Integer position and shows it, formatted by formatValue, both in the row's widget text
 * and in place of "%value%" in the summary. The dialog's SeekBar counts from 0, so every read and
 * write shifts by min: progress p stands for position min + p. Its views are made in
 * onCreateDialogView and filled from the current position in clearTagViews, which needs
 * onCreateDialogView to have run first. onDialogClosed passes a new position to changeValue only
 * on a positive result.
 */
package tiny.lib.ui.preference.meta;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tiny.lib.ui.widget.StyleLayouts;

/**
 * A number from min to max (android:max, 100 when not given) picked with a slider in a dialog. The
 * widget shows the number and its suffix.
 */
public class MetaSliderPreference extends MetaDialogPreference<Integer> {

    /**
     * Lower end of the range, 0 unless setMin is called; no attribute sets it.
     */
    public int min;

    public int max = 100;

    private String suffix = "";

    private final TextView valueView;

    protected SeekBar seekBar;

    private TextView seekLabel;

    public MetaSliderPreference(Context context) {
        this(context, null);
    }

    public MetaSliderPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaSliderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getDefaultValue gives 0 here, so a new slider starts at position 0 even when min is
        // higher; the dialog clamps it into range.
        value = (Integer) getDefaultValue();
        TypedArray array = StyleLayouts.obtainStyledAttributes(context, attrs, android.R.attr.max);
        max = array.getInt(0, max);
        array.recycle();
        valueView = new TextView(context);
        valueView.setTextAppearance(context, android.R.style.TextAppearance_Small);
        addWidget(valueView);
        refresh();
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    public int getPosition() {
        // A null value, as stored by setValue(null), reads as min.
        return value == null ? min : value;
    }

    public void setPosition(int position) {
        setValue(position);
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        refresh();
    }

    /**
     * The text shown for a position.
     */
    protected String formatValue(int position) {
        // A null suffix counts as none; e.g. position 30 with suffix "%" gives "30%".
        return position + (suffix != null ? suffix : "");
    }

    @Override
    protected String getValueText() {
        return formatValue(getPosition());
    }

    @Override
    public void refresh() {
        super.refresh();
        valueView.setText(getValueText());
    }

    @Override
    public View onCreateDialogView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(8), dp(20), dp(8));
        seekLabel = new TextView(context);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Keeps the label in step with the bar, shifted by min.
                seekLabel.setText(formatValue(min + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        layout.addView(seekLabel);
        layout.addView(seekBar);
        return layout;
    }

    @Override
    public void clearTagViews() {
        // min and max are read here, so changes to the fields apply to the next dialog
        seekBar.setMax(Math.max(0, max - min));
        // Clamps the position into range before shifting: with min 10, max 60 and position 75, the
        // bar goes to 50, its top.
        seekBar.setProgress(Math.min(Math.max(getPosition(), min), max) - min);
        seekLabel.setText(formatValue(min + seekBar.getProgress()));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int position = min + seekBar.getProgress();
            // An unchanged position skips changeValue, so no listener is asked or told.
            if (position != getPosition()) {
                changeValue(position);
            }
        }
    }
}
