package tiny.lib.ui.preference.meta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import tiny.lib.ui.R;

/**
 * A duration in seconds picked with a slider, shown as h:mm:ss. The dialog's Default button moves
 * the slider to the value given to setDefaultValue.
 */
public class MetaNewTimeSliderPreference extends MetaSliderPreference {

    private int defaultTime;

    public MetaNewTimeSliderPreference(Context context) {
        this(context, null);
    }

    public MetaNewTimeSliderPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaNewTimeSliderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getTime() {
        return getPosition();
    }

    public void setDefaultValue(int seconds) {
        defaultTime = seconds;
    }

    @Override
    protected String formatValue(int position) {
        return DateUtils.formatElapsedTime(position);
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // the real handler is set in onDialogShown so that the dialog stays open
        builder.setNeutralButton(R.string.meta_default, null);
    }

    @Override
    public void onDialogShown(AlertDialog dialog) {
        super.onDialogShown(dialog);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setProgress(Math.min(Math.max(defaultTime, min), max) - min);
            }
        });
    }
}
