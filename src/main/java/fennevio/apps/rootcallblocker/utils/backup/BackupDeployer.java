/*
 * Runs a backup to, or a restore from, a destination that subclasses supply through upload and
 * download. deploy first writes the entities into the source agent's backup file and then uploads
 * it. restore downloads, then reads entries from the returned stream, or from the local file when
 * the stream is null. Each stage, progress value and error is queued to the Listener through
 * Strings.post rather than called directly. Unless localOnly is set, the backup file is deleted
 * after a success or an error reported through onError.
 */
package fennevio.apps.rootcallblocker.utils.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import fennevio.apps.rootcallblocker.utils.backup2.BackupEntity;

import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;

public abstract class BackupDeployer {

    /**
     * deploy sends StartBackup and EndBackup before the subclass's StartDeploy and EndDeploy;
     * restore sends StartDeploy and EndDeploy first, and StartBackup and EndBackup then bracket
     * the reading of entries.
     */
    public enum Stage {
        Start, CheckingAccount, StartBackup, EndBackup, StartDeploy, EndDeploy, Done
    };

    /**
     * onProgress also reports local failures: -1 when writing the backup file fails, or the
     * nonzero result when reading entries fails. onErrorCode carries the destination's own codes.
     */
    public static interface Listener {
        public void onStatusChanged(Stage stage);

        public void onProgress(BackupDeployer deployer, int progress);

        public void onErrorCode(BackupDeployer deployer, int errorCode);
    }

    /**
     * Subclasses may call onStartDeploy and onCheckingAccount, then onDeployed on success or
     * onError with a code. onDeployed passes a downloaded stream, or null when the data is already
     * in the local backup file.
     */
    protected static interface Callback {

        public void onStartDeploy();

        public void onDeployed(InputStream inputStream);

        public void onCheckingAccount();

        public void onError(int errCode);
    }

    /**
     * When true, the backup file is kept after deploy and restore; NullDeployer sets it.
     */
    private final boolean localOnly;

    final FileBackupAgent source;

    public BackupDeployer(FileBackupAgent source, boolean localOnly) {
        this.localOnly = localOnly;
        this.source = source;
    }

    protected abstract void download(final File src, Callback callback);

    protected abstract void upload(final File dst, Callback callback);

    /**
     * The default text only embeds the code; subclasses map known codes to readable messages.
     */
    public String onError(final int errCode) {
        return String.format(Locale.getDefault(), "ErrorCode: %s", errCode);
    }

    public boolean canRetry(int errCode) {
        return true;
    }

    public final void deploy(final List<BackupEntity> entities, final Listener listener) {
        notifyStatus(listener, Stage.Start);
        notifyStatus(listener, Stage.StartBackup);
        // A failed local backup is reported as progress -1, and upload is never called.
        if (!source.backup(entities)) {
            notifyProgress(listener, -1);
            return;
        }
        notifyStatus(listener, Stage.EndBackup);

        upload(source.getBackupFile(), new Callback() {

            @Override
            public void onStartDeploy() {
                notifyStatus(listener, Stage.StartDeploy);
            }

            @Override
            public void onDeployed(InputStream inputStream) {
                notifyStatus(listener, Stage.EndDeploy);
                notifyStatus(listener, Stage.Done);
                // The file is deleted only after the destination reports an outcome; deleteFile
                // does nothing when localOnly is set.
                deleteFile(source.getBackupFile());
            }

            @Override
            public void onCheckingAccount() {
                notifyStatus(listener, Stage.CheckingAccount);
            }

            @Override
            public void onError(int errCode) {
                notifyError(listener, errCode);
                deleteFile(source.getBackupFile());
            }
        });
    }

    protected final void deleteFile(final File file) {
        if (!localOnly && file != null)
            //noinspection ResultOfMethodCallIgnored
            file.delete();
    }

    /**
     * No local backup is written first; data comes straight from download.
     */
    public final void restore(final List<BackupEntity> entities, final Listener listener) {
        notifyStatus(listener, Stage.Start);

        download(source.getBackupFile(), new Callback() {

            @Override
            public void onStartDeploy() {
                notifyStatus(listener, Stage.StartDeploy);
            }

            @Override
            public void onDeployed(InputStream inputStream) {
                notifyStatus(listener, Stage.EndDeploy);
                notifyStatus(listener, Stage.StartBackup);

                int res;
                // A downloaded stream is parsed directly, while null means the data already sits
                // in the local backup file, so source.restore reads it.
                if (inputStream != null)
                    res = FileBackupAgent.readEntries(inputStream, entities);
                else
                    res = source.restore(entities);

                // A nonzero result returns before EndBackup and Done are sent.
                if (res != 0) {
                    notifyProgress(listener, res);
                    return;
                }

                notifyStatus(listener, Stage.EndBackup);
                notifyStatus(listener, Stage.Done);
                deleteFile(source.getBackupFile());
	            // The stream is closed last, after Done has been posted.
	            if (null != inputStream) {
		            try {
			            inputStream.close();
		            } catch (IOException e) {
						Logger.error("Error", e);
		            }
	            }
            }

            @Override
            public void onCheckingAccount() {
                notifyStatus(listener, Stage.CheckingAccount);
            }

            @Override
            public void onError(int errCode) {
                notifyError(listener, errCode);
                deleteFile(source.getBackupFile());
            }
        });
    }

    /**
     * The listener may be null; the check runs inside the posted Runnable, so each notify does
     * nothing without a listener.
     */
    protected final void notifyProgress(final Listener listener, final int progress) {
        Strings.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onProgress(BackupDeployer.this, progress);
            }
        });
    }

    protected final void notifyError(final Listener listener, final int errorCode) {
        Strings.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onErrorCode(BackupDeployer.this, errorCode);
            }
        });
    }

    protected final void notifyStatus(final Listener listener, final Stage stage) {
        // The log entry is written immediately, while delivery to the listener is deferred.
        Logger.debug("BackupDeploy", "Status changed: %s", stage);
        Strings.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onStatusChanged(stage);
            }
        });
    }
}
