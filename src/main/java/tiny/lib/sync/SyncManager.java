package tiny.lib.sync;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.sync.host.CloudStandIn;

/**
 * Moves files to and from the cloud store. Work is sent to handler as a message whose obj is a
 * request: 0 uploads a stream (UploadRequest), 1 downloads by name (DownloadRequest), 2 uploads a
 * file (UploadRequest), 3 downloads by id (DownloadRequest), 4 replaces a file's content by id
 * (UpdateRequest). Requests run one at a time on the handler's background thread, and their
 * callbacks are called there.
 * Messages 0 and 1 report errors in Dropbox codes (-7 not found, -11 I/O), the others and
 * requestFiles in Drive codes (-3 list, -4 upload, -6 download, -7 update failed).
 */
public final class SyncManager {

    private static final String TAG = "SyncManager";

    public interface FilesCallback {
        void onStart();

        void onCheckingAccount();

        void onFiles(List<com.google.api.services.drive.model.File> files);

        void onError(int errCode);
    }

    public interface DownloadCallback {
        /**
         * The stream is the file's content; the receiver closes it.
         */
        void onDownloaded(InputStream in);

        void onError(int errCode);
    }

    /**
     * A DownloadCallback that also hears of the account check before the download.
     */
    public interface DownloadListener extends DownloadCallback {
        void onCheckingAccount();
    }

    public interface UploadCallback {
        void onUploaded();

        void onError(int errCode);
    }

    /**
     * An UploadCallback that also hears of the account check before the upload.
     */
    public interface UploadListener extends UploadCallback {
        void onCheckingAccount();
    }

    public interface UpdateCallback {
        void onUpdated();

        void onError(int errCode);
    }

    /**
     * key is a file name for message 1 and a file id for message 3.
     */
    public final class DownloadRequest {
        final String key;
        final DownloadCallback callback;

        public DownloadRequest(String key, DownloadCallback callback) {
            this.key = key;
            this.callback = callback;
        }
    }

    /**
     * Either a file, which is opened and closed here, or a stream of a known length, which the
     * caller closes.
     */
    public final class UploadRequest {
        final File file;
        final InputStream in;
        final long length;
        final String name;
        final UploadCallback callback;

        public UploadRequest(File file, String name, UploadCallback callback) {
            this.file = file;
            this.in = null;
            this.length = -1;
            this.name = name;
            this.callback = callback;
        }

        public UploadRequest(InputStream in, long length, String name, UploadCallback callback) {
            this.file = null;
            this.in = in;
            this.length = length;
            this.name = name;
            this.callback = callback;
        }
    }

    public final class UpdateRequest {
        final File file;
        final String id;
        final UpdateCallback callback;

        public UpdateRequest(File file, String id, UpdateCallback callback) {
            this.file = file;
            this.id = id;
            this.callback = callback;
        }
    }

    private static final class Holder {
        static final SyncManager INSTANCE = new SyncManager();
    }

    public static SyncManager getInstance() {
        return Holder.INSTANCE;
    }

    public final Handler handler = BackgroundExecutor.createHandler(TAG, new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    upload((UploadRequest) msg.obj, -11);
                    return true;
                case 1:
                    download((DownloadRequest) msg.obj, false);
                    return true;
                case 2:
                    upload((UploadRequest) msg.obj, -4);
                    return true;
                case 3:
                    download((DownloadRequest) msg.obj, true);
                    return true;
                case 4:
                    update((UpdateRequest) msg.obj);
                    return true;
                default:
                    Logger.error(TAG, "unknown message %s", msg.what);
                    return false;
            }
        }
    });

    private SyncManager() {
    }

    /**
     * Lists the stored files, on the handler's thread.
     */
    public void requestFiles(final FilesCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCheckingAccount();
                callback.onStart();
                List<com.google.api.services.drive.model.File> files;
                try {
                    files = CloudStandIn.listFiles();
                } catch (IOException e) {
                    Logger.error(TAG, "requestFiles()", e);
                    callback.onError(-3);
                    return;
                }
                callback.onFiles(files);
            }
        });
    }

    private void upload(UploadRequest request, int errCode) {
        if (request.callback instanceof UploadListener) {
            ((UploadListener) request.callback).onCheckingAccount();
        }
        try {
            if (request.file != null) {
                try (InputStream in = new FileInputStream(request.file)) {
                    CloudStandIn.store(request.name, in, request.file.length());
                }
            } else {
                CloudStandIn.store(request.name, request.in, request.length);
            }
        } catch (IOException e) {
            Logger.error(TAG, "upload(%s)", e, request.name);
            request.callback.onError(errCode);
            return;
        }
        request.callback.onUploaded();
    }

    private void download(DownloadRequest request, boolean byId) {
        if (request.callback instanceof DownloadListener) {
            ((DownloadListener) request.callback).onCheckingAccount();
        }
        InputStream in;
        try {
            in = byId ? CloudStandIn.openById(request.key) : CloudStandIn.openByName(request.key);
        } catch (IOException e) {
            Logger.error(TAG, "download(%s)", e, request.key);
            request.callback.onError(byId ? -6 : -7);
            return;
        }
        request.callback.onDownloaded(in);
    }

    private void update(UpdateRequest request) {
        try (InputStream in = new FileInputStream(request.file)) {
            CloudStandIn.replace(request.id, in, request.file.length());
        } catch (IOException e) {
            Logger.error(TAG, "update(%s)", e, request.id);
            request.callback.onError(-7);
            return;
        }
        request.callback.onUpdated();
    }
}
