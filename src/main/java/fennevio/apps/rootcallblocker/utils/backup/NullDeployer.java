/*
 * Keeps the backup only in the local file: both directions report success at once with a null
 * stream, and localOnly keeps the file.
 */
package fennevio.apps.rootcallblocker.utils.backup;

import java.io.File;

public final class NullDeployer extends BackupDeployer {

	public NullDeployer(FileBackupAgent source) {
		super(source, true);
	}

	@Override
	protected void download(File src, BackupDeployer.Callback callback) {
		callback.onDeployed(null);
	}

	@Override
	protected void upload(File dst, BackupDeployer.Callback callback) {
		callback.onDeployed(null);
		
	}

}
