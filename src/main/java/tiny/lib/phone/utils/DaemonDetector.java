package tiny.lib.phone.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.phone.daemon.R;
import tiny.lib.phone.daemon.service.DaemonServiceHelper;

/**
 * Starts the phone daemon through root and waits for it to answer. Message MSG_ATTEMPT with the
 * attempt number as arg1 runs an attempt: the first starts the daemon, each one checks it and
 * schedules the next a second later, up to MAX_ATTEMPTS. The listener hears the outcome on the
 * main thread.
 */
public class DaemonDetector implements Handler.Callback {

    public static final int MSG_ATTEMPT = 1;

    private static final int MAX_ATTEMPTS = 30;
    private static final long ATTEMPT_DELAY = 1000;

    public final AtomicInteger attempt = new AtomicInteger();

    public DetectionListener listener;

    /**
     * On the main looper, whatever thread creates the detector.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), this);

    private volatile boolean cancelled;

    /**
     * Shows the attempts in the views it is given.
     */
    public static abstract class DetectionListener {

        private final TextView text;
        private final ProgressBar progress;
        private final TextView status;

        public DetectionListener(TextView text, ProgressBar progress, TextView status) {
            this.text = text;
            this.progress = progress;
            this.status = status;
        }

        void onAttempt(int attempt, int max) {
            if (attempt == 0) {
                text.setText(R.string.wizardPageRootGainedTitle);
            }
            progress.setIndeterminate(false);
            progress.setMax(max);
            progress.setProgress(attempt + 1);
            status.setText((attempt + 1) + "/" + max);
        }

        public abstract void onError(Exception e);

        public abstract void onDetectionFailed();

        public abstract void onDetectionSucceeded();
    }

    public void cancel() {
        cancelled = true;
        handler.removeMessages(MSG_ATTEMPT);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != MSG_ATTEMPT) {
            return false;
        }
        if (cancelled) {
            return true;
        }
        final int n = msg.arg1;
        listener.onAttempt(n, MAX_ATTEMPTS);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (n == 0) {
                        DaemonServiceHelper.Holder.INSTANCE.start();
                    }
                } catch (final RemoteException e) {
                    report(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                    return;
                }
                if (DaemonServiceHelper.isRunning()) {
                    report(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDetectionSucceeded();
                        }
                    });
                } else if (n + 1 >= MAX_ATTEMPTS) {
                    report(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDetectionFailed();
                        }
                    });
                } else if (!cancelled) {
                    attempt.set(n + 1);
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_ATTEMPT, n + 1, 0), ATTEMPT_DELAY);
                }
            }
        });
        return true;
    }

    /**
     * Runs the listener call on the main thread unless the detector was cancelled meanwhile.
     */
    private void report(final Runnable call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    call.run();
                }
            }
        });
    }
}
