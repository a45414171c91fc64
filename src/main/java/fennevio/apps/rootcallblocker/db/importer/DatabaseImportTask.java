/*
 * Runs the old-database import as a progress-dialog callback. doInBackground opens a transaction
 * on the given Database and runs the four OldDatabaseImporter steps in a fixed order. It commits
 * and deletes the old file only if every step succeeds, then stores the outcome in
 * importSucceeded. onComplete reads that flag to either run onSuccess or show an error dialog that
 * can restart the prompt. onCancel sets the cancelled flag and ends any transaction still open.
 */
package fennevio.apps.rootcallblocker.db.importer;

import android.content.DialogInterface;
import android.util.SparseIntArray;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;

import tiny.lib.log.Logger;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.context.AppContext;
import tiny.lib.sorm.Database;

final class DatabaseImportTask extends Dialogs.DialogCallback {
    final Database session;
    final Runnable onSuccess;

    boolean importSucceeded;
    /**
     * Written by onCancel and read by doInBackground, hence volatile. It is checked last in the
     * success chain, so a cancel that lands before that check makes the whole import roll back.
     */
    volatile boolean cancelled;

	DatabaseImportTask(Database session,  final Runnable onSuccess) {
		this.session = session;
        this.onSuccess = onSuccess;
	}

	@Override
	public void onCancel(Dialogs.DialogHandle handle) {
		super.onCancel(handle);
		cancelled = true;
		if (session.database.inTransaction())
			session.database.endTransaction();
	}

	@Override
	public void doInBackground(Dialogs.DialogHandle handle) {
		SparseIntArray profileMap = new SparseIntArray();
		// Must come before importExceptions, which reads currentListId.
		OldDatabaseImporter.currentListId = DataFactory.Holder.instance.lists.openIterator()._id;
		session.beginTransaction();
		// The && chain stops at the first false, so later steps are skipped. The transaction is
		// then ended without setTransactionSuccessful, which discards every row saved so far.
		boolean success = OldDatabaseImporter.importProfiles(session, profileMap)
				&& OldDatabaseImporter.importExceptions(session)
				&& OldDatabaseImporter.importCallLogs(session)
				&& OldDatabaseImporter.importMessages(session)
				&& !cancelled;
		if (success) {
			session.database.setTransactionSuccessful();
			Logger.trace("OldDatabaseImporter", "importDatabase(): deleting database.");
			OldDatabaseImporter.deleteOldDatabase();
		} else {
			Logger.severe("OldDatabaseImporter", "importDatabase(): import failed!");
		}
		session.database.endTransaction();
        importSucceeded = success;
	}

	@Override
	public void onComplete(Dialogs.DialogHandle handle) {
		super.onComplete(handle);

		if (!importSucceeded) {
			Dialogs.createDialog(AppResources.StringIds.error, AppResources.StringIds.errImportDatabase,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
                                // The negative button starts the prompt again and passes on the
                                // same onSuccess, so a later successful retry still runs it.
                                OldDatabaseImporter.promptImport(onSuccess);
								break;

							case DialogInterface.BUTTON_NEUTRAL:
								Logger.report(AppContext.context, "Error importing database.");
								break;

							default:
								break;
							}
						}
					}, new int[]{AppResources.StringIds.close, AppResources.StringIds.retry, AppResources.StringIds.report}).show();
		}
		
		if (importSucceeded && onSuccess != null){
			onSuccess.run();
		}
	}
}
