/*
 * Adds a Preview button to the color-picker dialog without closing the dialog. The button hands
 * this preference to a listener set by the caller, which can read getCurrentColor to show the
 * unsaved choice.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import fennevio.apps.rootcallblocker.AppResources;
import tiny.lib.ui.preference.meta.MetaColorPreference;

public class MetaLEDColorPreference extends MetaColorPreference {

    private View.OnClickListener previewListener;

	public MetaLEDColorPreference(Context context) {
        super(context);
    }

	public MetaLEDColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MetaLEDColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public int getCurrentColor() {
        // Prefers the color selected in the dialog when one is set, and otherwise falls back to
        // the stored color from getColor().
        return (selectedColor != null) ? selectedColor : getColor();
    }

    @Override
    public final void changeValue(Object value) {
        super.changeValue(value);
    }

    public void setOnPreviewListener(View.OnClickListener listener){
        this.previewListener = listener;
    }

    @Override
    public final void onBindDialog() {
        super.onBindDialog();
    }

    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // the real handler is set in onDialogShown so that the dialog stays open
        builder.setNeutralButton(AppResources.string.preview, new DialogInterface.OnClickListener(){
			public final void onClick(final DialogInterface dialog, final int which){}
		});
    }

	@Override
	public final void onDialogShown(AlertDialog dialog) {
		super.configureDialogWindow(dialog);
		// The neutral button only exists once the dialog is shown, so its listener is replaced
		// here.
		Button previewButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        previewButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // With no listener set, pressing Preview does nothing.
                if (previewListener != null)
                    previewListener.onClick(MetaLEDColorPreference.this);
            }
        });
	}
}
