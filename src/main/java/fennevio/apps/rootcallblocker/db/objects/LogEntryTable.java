/*
 * Reads LogEntry rows in three ways: it counts unread ones by type with built SQL, wraps a raw
 * query in a cursor-backed collection, and finds one entry by its MMS notify Uri.
 */
package fennevio.apps.rootcallblocker.db.objects;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import tiny.lib.sorm.Database;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.cursor.CursorBinding;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DbTable;
import tiny.lib.sorm.cursor.ObservingCursorCollection;

public final class LogEntryTable extends DbTable<LogEntry> {

	public LogEntryTable() {
		super(LogEntry.class);
	}

	/**
	 * Builds the WHERE clause from literal integers: types 3 and 5 give "type in (3, 5) AND isNew
	 * = 1", and no types gives just "isNew = 1".
	 */
	public static int countNewByType(final int... types) {
		final StringBuilder sb = new StringBuilder();

		if (types.length > 0) {
			sb.append("type in (");
			boolean first = true;
			for (final int type : types) {
				if (first)
					first = false;
				else
					sb.append(", ");

				sb.append(type);
			}

			sb.append(") AND ");
		}

		sb.append("isNew = 1");

		final String sql = "SELECT count(1) FROM "
				+ PersistentDbObject.getTableName(LogEntry.class) + " WHERE "
				+ sb.toString();

		final Cursor cursor = Database.getReadable().rawQuery(sql, new String[0]);
		if (cursor != null)
			try {
				if (cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}

		// Reached when the cursor is null or has no row, so -1 marks a failed count rather than
		// zero.
		return -1;
	}

	public final DataSource<LogEntry> queryLogEntries(final String query,
			final String... args) {

		// Each newCursor call reruns the same SQL with the same args; rows become LogEntry objects
		// through fromCursor, keyed by the _id column.
		final CursorBinding factory = new CursorBinding() {

			@Override
			public final Cursor newCursor() {
				return Database.getReadable().rawQuery(query,
						args);
			}

			@Override
			public final Object newInstance(Cursor cursor) {
				return new LogEntry().fromCursor(cursor);
			}

			@Override
			public final String getIdColumn() {
				return BaseColumns._ID;
			}

		};

		return new ObservingCursorCollection<LogEntry>(factory);
	}

	public final LogEntry findByMmsNotifyUri(final Uri notifyUri) {
		final LogEntry query = newQuery().where("mmsNotifyUri = ?",
				notifyUri).first();

		// The first match is reloaded by its _id through getById; no match yields null.
		if (query != null)
			return getById(query._id);
		else
			return null;
	}

}
