package tiny.lib.phone.utils;

import android.os.RemoteException;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import tiny.lib.misc.app.Dialogs;
import tiny.lib.phone.daemon.model.DaemonOptions;
import tiny.lib.phone.daemon.service.DaemonServiceHelper;

/**
 * Reads the daemon's options and restarts the daemon with edited ones. Both run as dialog tasks.
 */
public class DaemonController {

    private static volatile boolean restarting;

    /**
     * The options last read; edits go here before a restart.
     */
    public DaemonOptions options = new DaemonOptions();

    public interface ReadOptionsCallback {
        void onOptionsRead(DaemonOptions options);

        void onError();
    }

    public interface RestartCallback {
        void onRestarted();

        void onError();
    }

    /**
     * The daemon's state in the colour for it: restarting (wait), running with its version (good)
     * or down (bad). Asks the daemon, so not for the main thread.
     */
    public static CharSequence getStatusText(int good, int wait, int bad) {
        String text;
        int color;
        if (restarting) {
            text = "Restarting…";
            color = wait;
        } else if (DaemonServiceHelper.isRunning()) {
            text = "Running, version " + DaemonServiceHelper.Holder.INSTANCE.getVersion();
            color = good;
        } else {
            text = "Not running";
            color = bad;
        }
        SpannableString status = new SpannableString(text);
        status.setSpan(new ForegroundColorSpan(color), 0, status.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return status;
    }

    /**
     * Reads the options from the daemon into the controller, then calls back.
     */
    public static final class ReadOptionsTask extends Dialogs.DialogCallback {

        private final DaemonController controller;
        private final ReadOptionsCallback callback;

        public ReadOptionsTask(DaemonController controller, ReadOptionsCallback callback) {
            this.controller = controller;
            this.callback = callback;
        }

        @Override
        public void doWork(Dialogs.DialogHandle handle) {
            try {
                controller.options = DaemonServiceHelper.Holder.INSTANCE.getOptions();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onFinished(Dialogs.DialogHandle handle, boolean success) {
            super.onFinished(handle, success);
            if (success) {
                callback.onOptionsRead(controller.options);
            } else {
                callback.onError();
            }
        }
    }

    /**
     * Gives the daemon the controller's options and restarts it, then calls back.
     */
    public static final class RestartTask extends Dialogs.DialogCallback {

        private final DaemonController controller;
        private final RestartCallback callback;

        public RestartTask(DaemonController controller, RestartCallback callback) {
            this.controller = controller;
            this.callback = callback;
        }

        @Override
        public void doWork(Dialogs.DialogHandle handle) {
            restarting = true;
            try {
                DaemonServiceHelper.Holder.INSTANCE.setOptions(controller.options);
                DaemonServiceHelper.Holder.INSTANCE.restart();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            } finally {
                restarting = false;
            }
        }

        @Override
        public void onFinished(Dialogs.DialogHandle handle, boolean success) {
            super.onFinished(handle, success);
            if (success) {
                callback.onRestarted();
            } else {
                callback.onError();
            }
        }
    }
}
