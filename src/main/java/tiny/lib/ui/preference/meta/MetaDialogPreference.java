package tiny.lib.ui.preference.meta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import tiny.lib.ui.widget.StyleLayouts;

/**
 * A preference edited in an AlertDialog, opened by a click or by showDialog. Subclasses supply the
 * dialog's view (onCreateDialogView), load the value into it (clearTagViews, called by
 * onBindDialog) and store the edit in onDialogClosed. android:dialogMessage gives the message.
 */
public class MetaDialogPreference<T> extends MetaPreference<T> {

    public boolean showDialogMessage = true;

    /**
     * The summary is the dialog message even when a dialog message is set.
     */
    public boolean useSummaryAsMessage;

    private CharSequence dialogMessage;

    private final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            onDialogClosed(which == DialogInterface.BUTTON_POSITIVE);
        }
    };

    public MetaDialogPreference(Context context) {
        this(context, null);
    }

    public MetaDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initAttributes(AttributeSet attrs, int defStyle) {
        super.initAttributes(attrs, defStyle);
        TypedArray array = StyleLayouts.obtainStyledAttributes(getContext(), attrs, android.R.attr.dialogMessage);
        dialogMessage = array.getText(0);
        array.recycle();
    }

    public CharSequence getDialogMessage() {
        return dialogMessage;
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getContext());
    }

    @Override
    protected void onPreferenceClick() {
        showDialog();
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onDialogClosed(false);
                    }
                });

        View view = onCreateDialogView(getContext());
        if (view != null) {
            // a view kept from an earlier dialog leaves that one first
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            builder.setView(view);
        }
        onBindDialog();
        onPrepareDialogBuilder(builder);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                onDialogShown(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Sets the message: with showDialogMessage, the dialog message, or the summary when
     * useSummaryAsMessage is set or there is no dialog message.
     */
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (!showDialogMessage) {
            return;
        }
        CharSequence message = useSummaryAsMessage || TextUtils.isEmpty(dialogMessage) ? getSummary() : dialogMessage;
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
    }

    /**
     * The dialog's content view, or null for none.
     */
    public View onCreateDialogView(Context context) {
        return null;
    }

    public void onBindDialog() {
        clearTagViews();
    }

    /**
     * Resets the dialog's views to the stored value before the dialog shows.
     */
    public void clearTagViews() {
    }

    public void onDialogShown(AlertDialog dialog) {
        configureDialogWindow(dialog);
    }

    /**
     * Shows the keyboard with the dialog when hasInputMethod says so.
     */
    public void configureDialogWindow(AlertDialog dialog) {
        if (hasInputMethod()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public boolean hasInputMethod() {
        return false;
    }

    /**
     * Called when the dialog closes, positiveResult being true for its OK button.
     */
    public void onDialogClosed(boolean positiveResult) {
    }
}
