/*
 * Moves a local backup file to and from Google Drive through SyncManager, and turns Drive error
 * codes into user-facing strings. Both transfer methods first ask SyncManager for the remote file
 * list. Then, on a BackgroundExecutor thread, they look for the first Drive file whose title
 * equals the local file's name. Download fetches that file's content by id; upload replaces its
 * content when found and creates a new remote file otherwise. Each request is posted as a message
 * carrying a request object to SyncManager's handler, and progress and results are relayed to the
 * Callback given by the caller.
 */
package fennevio.apps.rootcallblocker.utils.backup;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import fennevio.apps.rootcallblocker.R;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.sync.SyncManager;

public final class DriveBackupAgent extends BackupDeployer {

    /**
     * Wraps the given FileBackupAgent; the agent and the false flag go to BackupDeployer's
     * constructor as they are.
     */
    public DriveBackupAgent(FileBackupAgent agent) {
        super(agent, false);
    }

    @Override
    protected final void download(final File target, final Callback callback) {
        final SyncManager syncManager = SyncManager.getInstance();
        syncManager.requestFiles(new SyncManager.FilesCallback() {

            @Override
            public final void onFiles(final List<com.google.api.services.drive.model.File> files) {
                // Title matching runs on a background thread, not on the thread SyncManager
                // delivers the list on.
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        if (files != null) {
                            for (com.google.api.services.drive.model.File driveFile : files) {
                                // Titles are compared exactly and the first match wins; the return
                                // below means later files with the same title are never looked at.
                                if (target.getName().equals(driveFile.getTitle())) {
                                    SyncManager syncManager = SyncManager.getInstance();
                                    SyncManager.DownloadCallback downloadCallback = new SyncManager.DownloadCallback() {

                                        @Override
                                        public final void onDownloaded(final InputStream in) {
                                            BackgroundExecutor.execute(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    // The stream is handed over on another background
                                                    // thread, while errors below reach the callback
                                                    // directly on the thread SyncManager calls onError
                                                    // on.
                                                    callback.onDeployed(in);
                                                }
                                            });
                                        }

                                        @Override
                                        public final void onError(int error) {
                                            callback.onError(error);
                                        }
                                    };
                                    // Message code 3 carries a DownloadRequest with the matched
                                    // Drive file id; the result comes back through
                                    // downloadCallback.
                                    syncManager.handler.obtainMessage(3,
                                            syncManager.new DownloadRequest(driveFile.getId(), downloadCallback))
                                            .sendToTarget();
                                    return;
                                }
                            }
                        }
                        // Reached when the list is null or no title matches; onError maps -127 to
                        // the errDeployUnknown message.
                        callback.onError(-127);
                    }
                });
            }

            // Failures in listing, the start signal and the account check are passed straight
            // through to the caller's callback.
            @Override
            public final void onError(int error) {
                callback.onError(error);
            }

            @Override
            public final void onStart() {
                callback.onStartDeploy();
            }

            @Override
            public final void onCheckingAccount() {
                callback.onCheckingAccount();
            }
        });
    }

    @Override
    protected final void upload(final File target, final Callback callback) {
        final SyncManager syncManager = SyncManager.getInstance();
        syncManager.requestFiles(new SyncManager.FilesCallback() {

            @Override
            public final void onFiles(final List<com.google.api.services.drive.model.File> files) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public final void run() {

                        if (files != null) {
                            for (com.google.api.services.drive.model.File driveFile : files) {
                                // Same exact-title match as download; when a match is found, its
                                // id is reused for an update instead of this method creating a
                                // second file.
                                if (target.getName().equals(driveFile.getTitle())) {
                                    SyncManager syncManager = SyncManager.getInstance();
                                    SyncManager.UpdateCallback updateCallback = new SyncManager.UpdateCallback() {

                                        @Override
                                        public final void onUpdated() {
                                            BackgroundExecutor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // onDeployed gets null because an upload yields no
                                                    // stream.
                                                    callback.onDeployed(null);
                                                }
                                            });

                                        }

                                        @Override
                                        public final void onError(int error) {
                                            callback.onError(error);
                                        }
                                    };
                                    // Message code 4 carries an UpdateRequest with the local file
                                    // and the matched Drive id.
                                    syncManager.handler.obtainMessage(4,
                                            syncManager.new UpdateRequest(target, driveFile.getId(), updateCallback))
                                            .sendToTarget();
                                    return;
                                }
                            }
                        }

                        // No title matched: post message code 2 with an UploadRequest that passes
                        // target and its name.
                        SyncManager syncManager = SyncManager.getInstance();
                        SyncManager.UploadCallback uploadCallback = new SyncManager.UploadCallback() {

                            @Override
                            public final void onUploaded() {
                                BackgroundExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onDeployed(null);
                                    }
                                });
                            }

                            @Override
                            public final void onError(int error) {
                                callback.onError(error);
                            }
                        };
                        syncManager.handler.obtainMessage(2,
                                syncManager.new UploadRequest(target, target.getName(), uploadCallback))
                                .sendToTarget();
                    }
                });
            }

            @Override
            public final void onError(int error) {
                callback.onError(error);
            }

            @Override
            public final void onStart() {
                callback.onStartDeploy();
            }

            @Override
            public final void onCheckingAccount() {
                callback.onCheckingAccount();
            }
        });
    }

    @Override
    public final boolean canRetry(int error) {
        return (-1 != error && -2 != error);
    }

    @Override
    public final String onError(int error) {
        switch (error) {

            case -7:
                return AppContext.context.getString(R.string.errGDriveUpdateFail);

            case -6:
                return AppContext.context.getString(R.string.errGDriveFileDownloadFail);

            case -5:
                return AppContext.context.getString(R.string.errGDriveFileMetaFail);

            case -4:
                return AppContext.context.getString(R.string.errGDriveUploadFail);

            case -3:
                return AppContext.context.getString(R.string.errGDriveGetFilesListFail);

            case -2:
                return AppContext.context.getString(R.string.errGDriveNoAuth);

            case -1:
                return AppContext.context.getString(R.string.errGDriveNoAccount);

            case -127:
                return AppContext.context.getString(R.string.errDeployUnknown);

            default:
                return super.onError(error);
        }
    }
}
