/*
 * Moves the backup file to and from remote storage through SyncManager by sending request messages
 * to its handler: message 0 for upload and 1 for download. SyncManager's listener callbacks are
 * forwarded to BackupDeployer.Callback. Error codes -1 to -13 map to readable strings, and
 * canRetry refuses -1, -7 and -9. The backup file is deleted after each run because localOnly is
 * false.
 */
package fennevio.apps.rootcallblocker.utils.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import fennevio.apps.rootcallblocker.AppResources;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.misc.utils.BackgroundTask;
import tiny.lib.sync.SyncManager;

public final class DropboxDeployer extends BackupDeployer {

	public DropboxDeployer(FileBackupAgent source) {
		super(source, false);
	}

	@Override
	protected void download(final File src, final Callback callback) {
		final SyncManager sync = SyncManager.getInstance();
		// Only the file's name goes into the request, not its path.
		final String srcName = src.getName();

		final SyncManager.DownloadListener listener = new SyncManager.DownloadListener() {
			@Override
			public void onDownloaded(final InputStream inputStream) {
				// onDeployed is moved onto BackgroundExecutor, so restore parses the stream on a
				// background thread rather than on the thread that delivered the download.
				BackgroundExecutor.execute(new Runnable() {
					@Override
					public void run() {
						callback.onDeployed(inputStream);
					}
				});
			}

			@Override
			public void onError(final int errCode) {
				callback.onError(errCode);
			}

			@Override
			public void onCheckingAccount() {
				callback.onCheckingAccount();
			}};

		// Message code 1 marks a download request for SyncManager's handler.
		sync.handler.obtainMessage(1, sync.new DownloadRequest(srcName, listener)).sendToTarget();
	}

	@Override
	protected void upload(final File dst, final Callback callback) {
		// The file is opened on a background task, and the open stream and its length go into the
		// request. The stream is closed only in onUploaded.
		BackgroundExecutor.execute(new BackgroundTask() {

			@Override
			public void run() {
				try {

					final FileInputStream dstStream = new FileInputStream(dst);
					final SyncManager sync = SyncManager.getInstance();
					final long dstLength = dst.length();
					final String dstName = dst.getName();

					SyncManager.UploadListener listener = new SyncManager.UploadListener() {

						@Override
						public void onUploaded() {
							// null is passed because nothing needs to be parsed after an upload.
							callback.onDeployed(null);
							try {
								dstStream.close();
							} catch (IOException e) {
								Logger.error("Error", e);
							}
						}

						@Override
						public void onError(int errCode) {
							callback.onError(errCode);
						}

						@Override
						public void onCheckingAccount() {
							callback.onCheckingAccount();
						}};

					sync.handler.obtainMessage(0, sync
							.new UploadRequest(dstStream, dstLength, dstName, listener)).sendToTarget();

				} catch (FileNotFoundException e) {
					Logger.error("Error", e);
					// -11 is the code onError maps to the IO exception message.
					callback.onError(-11);
				}
			}
		});
	}

	@Override
	public String onError(final int errCode) {
		switch (errCode) {
			case -1:
				return AppContext.context.getString(AppResources.StringIds.errDropboxNoAuth);
			case -2:
				return AppContext.context.getString(AppResources.StringIds.errDropboxNotADirectory);
			case -3:
				return AppContext.context.getString(AppResources.StringIds.errDropboxNotModified);
			case -4:
				return AppContext.context.getString(AppResources.StringIds.errDropboxBadRequest);
			case -5:
				return AppContext.context.getString(AppResources.StringIds.errDropboxUnauthorized);
			case -6:
				return AppContext.context.getString(AppResources.StringIds.errDropboxForbidden);
			case -7:
				return AppContext.context.getString(AppResources.StringIds.errDropboxNotFound);
			case -8:
				return AppContext.context.getString(AppResources.StringIds.errDropboxNotAcceptable);
			case -9:
				return AppContext.context.getString(AppResources.StringIds.errDropboxInsufficientStorage);
			case -10:
				return AppContext.context.getString(AppResources.StringIds.errDropboxServerException);
			case -11:
				return AppContext.context.getString(AppResources.StringIds.errDropboxIoException);
			case -12:
				return AppContext.context.getString(AppResources.StringIds.errDropboxParseException);
			case -13:
				return AppContext.context.getString(AppResources.StringIds.errDropboxUnknownException);

			default:
				// Codes outside -1 to -13 fall back to the generic "ErrorCode" text.
				return super.onError(errCode);
		}
	}

	/**
	 * Every other code, including unknown ones, is treated as retryable.
	 */
	@Override
	public boolean canRetry(int errCode) {
		// No retry for missing auth, not found or insufficient storage
		return -1 != errCode && -9 != errCode && -7 != errCode;
	}

}
