package tiny.lib.misc.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.utils.BackgroundExecutor;

/**
 * Static dialog helpers. Dialogs open over the most recently resumed activity, or, while none is
 * in front, over the activity given to setActivity. The trailing int... arguments are string ids of
 * the button labels: positive, negative, neutral, in that order.
 */
public final class Dialogs {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static WeakReference<FragmentActivity> hostActivity = new WeakReference<FragmentActivity>(null);

    private Dialogs() {
    }

    public static void setActivity(FragmentActivity activity) {
        hostActivity = new WeakReference<FragmentActivity>(activity);
    }

    private static Activity getHost() {
        final Activity activity = hostActivity.get();
        // The pinned activity serves only while no other one is in front (as in onActivityResult,
        // before its activity resumes); a screen opened since then takes the dialog.
        final Activity current = ActivityTracker.getCurrent();
        Activity host = activity != null && !activity.isFinishing() && current == null ? activity : current;
        // An activity still in onCreate (the first screen of a start) has not been resumed yet:
        // the newest live one is taken then.
        final List<ActivityTracker.ActivityRecord> records = ActivityTracker.getActivities();
        for (int i = records.size() - 1; host == null && i >= 0; i--) {
            final Activity created = records.get(i).getActivity();
            host = created != null && !created.isFinishing() ? created : null;
        }
        return host;
    }

    private static CharSequence text(Context context, int resId) {
        return resId != 0 ? context.getText(resId) : null;
    }

    // Message dialogs -----------------------------------------------------------------------------

    /**
     * A dialog with a title and message. Every button calls listener, which may be null.
     */
    public static AlertDialog createDialog(CharSequence title, CharSequence message, boolean cancelable,
                                           DialogInterface.OnClickListener listener, int... buttons) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getHost())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);
        if (buttons.length > 0) {
            builder.setPositiveButton(buttons[0], listener);
        }
        if (buttons.length > 1) {
            builder.setNegativeButton(buttons[1], listener);
        }
        if (buttons.length > 2) {
            builder.setNeutralButton(buttons[2], listener);
        }
        return builder.create();
    }

    public static AlertDialog createDialog(int title, int message, boolean cancelable,
                                           DialogInterface.OnClickListener listener, int... buttons) {
        final Activity host = getHost();
        return createDialog(text(host, title), text(host, message), cancelable, listener, buttons);
    }

    public static AlertDialog createDialog(int title, int message, DialogInterface.OnClickListener listener, int... buttons) {
        return createDialog(title, message, true, listener, buttons);
    }

    /**
     * A cancelable dialog with a message only; the buttons just close it.
     */
    public static AlertDialog createDialog(int message, int... buttons) {
        return createDialog(0, message, true, null, buttons);
    }

    public static AlertDialog message(CharSequence message, int... buttons) {
        return createDialog(null, message, true, null, buttons);
    }

    public static AlertDialog create(CharSequence title, CharSequence message, boolean cancelable,
                                     DialogInterface.OnClickListener listener, int... buttons) {
        return createDialog(title, message, cancelable, listener, buttons);
    }

    public static AlertDialog create(int title, int message, boolean cancelable,
                                     DialogInterface.OnClickListener listener, int... buttons) {
        return createDialog(title, message, cancelable, listener, buttons);
    }

    public static AlertDialog create(int title, int message, DialogInterface.OnClickListener listener, int... buttons) {
        return createDialog(title, message, true, listener, buttons);
    }

    public static AlertDialog confirm(CharSequence title, CharSequence message, boolean cancelable,
                                      DialogInterface.OnClickListener listener, int... buttons) {
        return createDialog(title, message, cancelable, listener, buttons);
    }

    public static AlertDialog confirm(int title, int message, boolean cancelable,
                                      DialogInterface.OnClickListener listener, int... buttons) {
        return createDialog(title, message, cancelable, listener, buttons);
    }

    public static AlertDialog confirm(int title, int message, DialogInterface.OnClickListener listener, int... buttons) {
        return createDialog(title, message, true, listener, buttons);
    }

    // Input dialogs -------------------------------------------------------------------------------

    /**
     * A dialog with a text field. The positive button closes it only when the validator accepts
     * the text; every button that closes it passes the text to listener.
     */
    public static AlertDialog createDialog(CharSequence title, CharSequence message, final InputValidatorWrapper validator,
                                           final InputClickListener listener, int... buttons) {
        final Activity host = getHost();
        final EditText input = new EditText(host);
        input.setSingleLine(true);
        validator.input = input;

        final DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(dialog, which, input.getText().toString());
            }
        };
        final AlertDialog dialog = createDialog(title, message, true, closeListener, buttons);
        dialog.setView(input);
        if (buttons.length > 0) {
            // Replaces the positive button's handler once it exists, so a rejected text keeps the
            // dialog open.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface d) {
                    final Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    positive.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            final String value = input.getText().toString();
                            if (validator.validator.validate(dialog, DialogInterface.BUTTON_POSITIVE, value)) {
                                dialog.dismiss();
                                listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE, value);
                            }
                        }
                    });
                }
            });
        }
        return dialog;
    }

    /**
     * Decides whether an input dialog may close with the entered text.
     */
    public abstract static class InputValidator {
        InputValidatorWrapper wrapper;

        /**
         * Returns false to keep the dialog open, usually after showError.
         */
        public abstract boolean validate(DialogInterface dialog, int which, String value);

        /**
         * Shows the message as the error of the dialog's text field.
         */
        public void showError(String message) {
            if (wrapper != null && wrapper.input != null) {
                wrapper.input.setError(message);
            }
        }
    }

    /**
     * Ties a validator to the text field of the dialog it is passed to.
     */
    public static final class InputValidatorWrapper {
        final InputValidator validator;
        EditText input;

        private InputValidatorWrapper(InputValidator validator) {
            this.validator = validator;
            validator.wrapper = this;
        }

        public static InputValidatorWrapper wrap(InputValidator validator) {
            return new InputValidatorWrapper(validator);
        }
    }

    public interface InputClickListener {
        void onClick(DialogInterface dialog, int which, String value);
    }

    // Progress tasks ------------------------------------------------------------------------------

    /**
     * Progress reporting as used by long-running helpers.
     */
    public interface ProgressHandler {
        void setMax(int max);

        /**
         * Adds one to the progress.
         */
        void advance();
    }

    /**
     * The progress dialog of a running task. Its methods may be called from any thread.
     */
    public static final class DialogHandle implements ProgressHandler {
        final ProgressDialog dialog;
        private int progress;

        DialogHandle(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        public synchronized void setProgress(final int value) {
            progress = value;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.setProgress(value);
                }
            });
        }

        @Override
        public void setMax(final int max) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.setMax(max);
                }
            });
        }

        public void setIndeterminate(final boolean indeterminate) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.setIndeterminate(indeterminate);
                }
            });
        }

        public void setMessage(final CharSequence message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.setMessage(message);
                }
            });
        }

        @Override
        public synchronized void advance() {
            setProgress(progress + 1);
        }
    }

    /**
     * A task run behind a progress dialog. onStart runs on the UI thread, then the background step
     * on a background thread, then onFinished on the UI thread after the dialog is closed.
     * onCancel runs on the UI thread when the user cancels the dialog; the background step is not
     * interrupted and onFinished still follows.
     * <p>
     * The background step is doInBackground. Its default calls doWork, execute, onExecute and run
     * in turn, so a subclass overrides whichever one of them it likes. Likewise onFinished calls
     * onComplete and onFinish.
     */
    public abstract static class DialogCallback {

        public void onStart(DialogHandle handle) {
        }

        public void doInBackground(DialogHandle handle) {
            doWork(handle);
            execute(handle);
            onExecute(handle);
            run(handle);
        }

        public void doWork(DialogHandle handle) {
        }

        public void execute(DialogHandle handle) {
        }

        public void onExecute(DialogHandle handle) {
        }

        public void run(DialogHandle handle) {
        }

        public void onCancel(DialogHandle handle) {
        }

        /**
         * success is false when the background step threw.
         */
        public void onFinished(DialogHandle handle, boolean success) {
            onComplete(handle);
            onFinish(handle);
        }

        public void onComplete(DialogHandle handle) {
        }

        public void onFinish(DialogHandle handle) {
        }
    }

    /**
     * Runs the callback behind a horizontal progress dialog that starts indeterminate. The dialog
     * appears delayMs after the start, and not at all if the task is done by then. showCount
     * false hides the "progress/max" text.
     */
    public static void runWithProgress(CharSequence title, CharSequence message, boolean cancelable,
                                       final DialogCallback callback, long delayMs, boolean showCount) {
        final ProgressDialog dialog = new ProgressDialog(getHost());
        dialog.setTitle(TextUtils.isEmpty(title) ? null : title);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(true);
        if (!showCount) {
            dialog.setProgressNumberFormat(null);
        }
        final DialogHandle handle = new DialogHandle(dialog);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                callback.onCancel(handle);
            }
        });

        final Runnable show = new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        };

        callback.onStart(handle);
        mainHandler.postDelayed(show, delayMs);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                try {
                    callback.doInBackground(handle);
                } catch (Throwable t) {
                    success = false;
                    Logger.error("Dialogs", "runWithProgress()", t);
                }
                final boolean result = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mainHandler.removeCallbacks(show);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        callback.onFinished(handle, result);
                    }
                });
            }
        });
    }

    public static void runWithProgress(int title, int message, boolean cancelable, DialogCallback callback,
                                       long delayMs, boolean showCount) {
        final Activity host = getHost();
        runWithProgress(text(host, title), text(host, message), cancelable, callback, delayMs, showCount);
    }

    public static void runWithProgress(int title, int message, boolean cancelable, DialogCallback callback) {
        runWithProgress(title, message, cancelable, callback, 0, true);
    }

    public static void runWithProgress(CharSequence title, CharSequence message, boolean cancelable, DialogCallback callback) {
        runWithProgress(title, message, cancelable, callback, 0, true);
    }

    public static void runTask(int title, int message, boolean cancelable, DialogCallback callback,
                               long delayMs, boolean showCount) {
        runWithProgress(title, message, cancelable, callback, delayMs, showCount);
    }

    public static void runTask(int title, int message, boolean cancelable, DialogCallback callback) {
        runWithProgress(title, message, cancelable, callback, 0, true);
    }

    public static void runProgressTask(CharSequence title, CharSequence message, boolean cancelable,
                                       DialogCallback callback, long delayMs, boolean showCount) {
        runWithProgress(title, message, cancelable, callback, delayMs, showCount);
    }

    public static void runProgressTask(CharSequence title, CharSequence message, boolean cancelable, DialogCallback callback) {
        runWithProgress(title, message, cancelable, callback, 0, true);
    }

    public static void showProgress(CharSequence title, CharSequence message, boolean cancelable,
                                    DialogCallback callback, long delayMs, boolean showCount) {
        runWithProgress(title, message, cancelable, callback, delayMs, showCount);
    }

    public static void showProgress(CharSequence title, CharSequence message, boolean cancelable, DialogCallback callback) {
        runWithProgress(title, message, cancelable, callback, 0, true);
    }

    public static void showProgress(int title, int message, boolean cancelable, DialogCallback callback) {
        runWithProgress(title, message, cancelable, callback, 0, true);
    }
}
