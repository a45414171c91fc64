/*
 * Password prompt view: after inflation, the OK button and the keyboard's Done action both go to
 * one submit path, which passes the typed text to a PasswordChecker. A true result, or no checker
 * at all, leaves the view as it is. False clears the field, refocuses it and shows an error
 * message on it. Any action after a correct password is up to the checker.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import fennevio.apps.rootcallblocker.AppResources.IdRes;
import fennevio.apps.rootcallblocker.AppResources.LayoutRes;
import fennevio.apps.rootcallblocker.AppResources.StringIds;
import tiny.lib.log.Logger;

public class SecureView extends RelativeLayout implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText passwordField;
    private TextView okButton;
    private PasswordChecker checkListener;

    public SecureView(Context context) {
        super(context);
    }

    public SecureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates with no parent, so the caller must attach the view; the cast holds only if the
     * layout's root is a SecureView.
     */
    public static SecureView inflate(Context context) {
        return (SecureView) LayoutInflater.from(context).inflate(LayoutRes.secure_view, null);
    }

    public PasswordChecker getOnPasswordCheckListener() {
        return checkListener;
    }

    public void setOnPasswordCheckListener(PasswordChecker checkListener) {
        this.checkListener = checkListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Layout editor preview: skip wiring the child views
        if (isInEditMode())
            return;

        passwordField = (EditText) findViewById(IdRes.editPassword);
        okButton = (TextView) findViewById(IdRes.buttonOk);

        passwordField.setOnEditorActionListener(this);
        okButton.setOnClickListener(this);

        // Focus starts in the password field so typing can begin at once.
        passwordField.requestFocus();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE)
            submitPassword();

        // Returns false so the editor's default handling of the action still runs after the check.
        return false;
    }

    private void submitPassword() {
        final String password = passwordField.getText().toString();
        // With no checker set, any input counts as correct.
        boolean validated = (checkListener != null ? checkListener.checkPassword(this, passwordField, password)
                : true);

        if (validated)
            return;

        passwordField.setText(null);
        passwordField.requestFocus();

        // A failure while loading or showing the error text is logged and dropped, and the field
        // stays cleared.
        try {
            passwordField.setError(getContext().getString(StringIds.validateIncorrectPassword));
        } catch (Exception e) {
            Logger.d("checkPassword()", e);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the OK button triggers a submit.
        if (okButton == view)
            submitPassword();
    }

    public static interface PasswordChecker {

        /**
         * Returns true to accept the password; the field is also passed, so the checker can act on
         * it.
         */
        boolean checkPassword(SecureView view, EditText passwordField, String password);
    }

}
