package tiny.lib.ui.preference.meta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import tiny.lib.ui.widget.StyleLayouts;

/**
 * A switch group with a preview button. The button reports this preference to the preview
 * listener. With a dismiss listener set, it also opens a small dialog while the preview runs, and
 * closing that dialog calls the dismiss listener (for example to stop a sound).
 */
public class MetaSwitchGroupPreviewPreference extends MetaSwitchGroupPreference {

    private View.OnClickListener previewListener;

    private DialogInterface.OnDismissListener dismissListener;

    public MetaSwitchGroupPreviewPreference(Context context) {
        this(context, null);
    }

    public MetaSwitchGroupPreviewPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaSwitchGroupPreviewPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ImageButton previewButton = new ImageButton(context);
        previewButton.setImageResource(android.R.drawable.ic_media_play);
        previewButton.setBackgroundResource(StyleLayouts.resolveThemeAttribute(context, android.R.attr.selectableItemBackground, 0));
        previewButton.setFocusable(false);
        previewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreview();
            }
        });
        // before the switch
        widgetFrame.addView(previewButton, 0);
    }

    public void setOnPreviewListener(View.OnClickListener listener) {
        previewListener = listener;
    }

    public void setOnDialogDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    private void showPreview() {
        if (previewListener != null) {
            previewListener.onClick(this);
        }
        if (dismissListener != null) {
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(getTitle())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        }
    }
}
