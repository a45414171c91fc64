/*
 * Edits a String value through a dialog holding an EditText in a padded frame. Each showDialog
 * makes a new field, and clearTagViews loads the stored text into it with the cursor at the end.
 * Once the dialog shows, its reference is kept in shownDialog and the field takes focus.
 * hasInputMethod returns true, so the superclass opens the keyboard with the dialog. On OK,
 * onDialogClosed stores the text only if it differs. refresh can put the text in the summary.
 */
package tiny.lib.ui.preference.meta;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A text preference edited in a dialog with an input field.
 */
public class MetaEditTextPreference extends MetaDialogPreference<String> {

    /**
     * Read when the dialog view is built, so a change applies from the next showDialog.
     */
    public boolean singleLine;

    private boolean closeOnEditorAction;

    private boolean showValueInSummary = true;

    private EditText editText;

    /**
     * Set while the dialog is showing and reset to null when it closes, so the editor action can
     * close the dialog it belongs to.
     */
    private AlertDialog shownDialog;

    public MetaEditTextPreference(Context context) {
        this(context, null);
    }

    public MetaEditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        value = (String) getDefaultValue();
        refresh();
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    public String getText() {
        return getValue();
    }

    public void setText(String text) {
        setValue(text);
    }

    /**
     * The keyboard's action key closes the dialog as OK.
     */
    public void setCloseOnEditorAction(boolean close) {
        closeOnEditorAction = close;
    }

    public void setShowDialogMessage(boolean show) {
        showDialogMessage = show;
    }

    /**
     * Shows the text as the summary while it is not empty.
     */
    public void setShowValueInSummary(boolean show) {
        showValueInSummary = show;
        refresh();
    }

    @Override
    public void refresh() {
        super.refresh();
        // When the text is empty or the option is off, the summary set by super.refresh stays as
        // it is.
        if (showValueInSummary && !TextUtils.isEmpty(getText())) {
            summaryView.setText(getText());
            summaryView.setVisibility(VISIBLE);
        }
    }

    @Override
    public View onCreateDialogView(Context context) {
        editText = new EditText(context);
        editText.setSingleLine(singleLine);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action to the EditText's default handling.
                if (!closeOnEditorAction || shownDialog == null) {
                    return false;
                }
                // Kept in a local because onDialogClosed sets shownDialog to null before the
                // dismiss.
                AlertDialog dialog = shownDialog;
                onDialogClosed(true);
                // Unlike cancel, dismiss does not run the OnCancelListener from showDialog, so the
                // edit is stored only once.
                dialog.dismiss();
                return true;
            }
        });
        FrameLayout frame = new FrameLayout(context);
        frame.setPadding(dp(20), dp(8), dp(20), dp(8));
        frame.addView(editText);
        return frame;
    }

    @Override
    public void clearTagViews() {
        editText.setText(getText());
        // Puts the cursor after the last character, e.g. at 3 for "abc".
        editText.setSelection(editText.getText().length());
    }

    @Override
    public void onDialogShown(AlertDialog dialog) {
        // The superclass sets the soft input mode that shows the keyboard.
        super.onDialogShown(dialog);
        shownDialog = dialog;
        editText.requestFocus();
    }

    @Override
    public boolean hasInputMethod() {
        return true;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        shownDialog = null;
        if (positiveResult) {
            String text = editText.getText().toString();
            // Re-confirming the same text, e.g. "abc" over "abc", does not call changeValue.
            if (!text.equals(getText())) {
                changeValue(text);
            }
        }
    }
}
