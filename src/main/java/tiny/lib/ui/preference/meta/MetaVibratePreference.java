/*
 * Keeps a vibration pattern as the string VibrationPattern writes and reads, and edits it through
 * a dialog of one checkbox and three sliders. onCreateDialogView builds the controls.
 * clearTagViews parses the stored string into them. onDialogClosed rebuilds a pattern from their
 * positions and passes its string to changeValue when it differs. clearTagViews and onDialogClosed
 * use those controls, so they depend on onCreateDialogView having run first.
 */
package tiny.lib.ui.preference.meta;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tiny.lib.misc.vibration.VibrationPattern;
import tiny.lib.ui.R;

/**
 * A vibration pattern, held in VibrationPattern's string form and edited in a dialog: an on/off
 * checkbox (hidden by setCheckboxVisible(false), the pattern then keeps its on/off state), and
 * sliders for pulse length, pause length and pulse count.
 */
public class MetaVibratePreference extends MetaDialogPreference<String> {

    /**
     * Top of the pulse and pause sliders; stored lengths above it show at the top of the bar.
     */
    private static final int MAX_LENGTH = 2000;

    /**
     * Top of the pulse count slider.
     */
    private static final int MAX_COUNT = 10;

    /**
     * Read in clearTagViews, so a change takes effect the next time the dialog is filled.
     */
    private boolean checkboxVisible = true;

    private CheckBox enabledBox;

    private SeekBar vibrateBar;

    private SeekBar pauseBar;

    private SeekBar countBar;

    public MetaVibratePreference(Context context) {
        this(context, null);
    }

    public MetaVibratePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaVibratePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        value = (String) getDefaultValue();
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    public String getPattern() {
        return getValue();
    }

    public void setCheckboxVisible(boolean visible) {
        checkboxVisible = visible;
    }

    @Override
    public View onCreateDialogView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(8), dp(20), dp(8));
        enabledBox = new CheckBox(context);
        enabledBox.setText(R.string.meta_vibrate_enabled);
        layout.addView(enabledBox);
        vibrateBar = addSlider(layout, R.string.meta_vibrate_length, MAX_LENGTH);
        pauseBar = addSlider(layout, R.string.meta_vibrate_pause, MAX_LENGTH);
        countBar = addSlider(layout, R.string.meta_vibrate_count, MAX_COUNT);
        return layout;
    }

    private SeekBar addSlider(LinearLayout layout, final int formatId, int max) {
        final TextView label = new TextView(getContext());
        SeekBar bar = new SeekBar(getContext());
        // formatId must name a format string taking one integer, which receives the bar's
        // progress.
        bar.setMax(max);
        // a new bar is at 0; later positions update the label through the listener
        label.setText(getContext().getString(formatId, 0));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                label.setText(getContext().getString(formatId, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(label);
        layout.addView(bar);
        return bar;
    }

    @Override
    public void clearTagViews() {
        // A null stored pattern is parsed as an empty string instead.
        VibrationPattern pattern = new VibrationPattern(getPattern() != null ? getPattern() : "");
        enabledBox.setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);
        enabledBox.setChecked(pattern.enabled);
        // SeekBar keeps progress within 0..max, so a stored length of 3000 shows as 2000 and is
        // saved as 2000 on OK.
        vibrateBar.setProgress(pattern.vibrateLength);
        pauseBar.setProgress(pattern.pauseLength);
        countBar.setProgress(pattern.repeatCount);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        VibrationPattern pattern = new VibrationPattern();
        // A hidden checkbox still holds the state clearTagViews gave it, so the pattern keeps its
        // on/off flag.
        pattern.enabled = enabledBox.isChecked();
        pattern.vibrateLength = vibrateBar.getProgress();
        pattern.pauseLength = pauseBar.getProgress();
        pattern.repeatCount = countBar.getProgress();
        String text = pattern.toPatternString();
        // Also true when the stored pattern is null, since equals(null) is false; an unchanged
        // pattern skips changeValue and its listeners.
        if (!text.equals(getPattern())) {
            changeValue(text);
        }
    }
}
