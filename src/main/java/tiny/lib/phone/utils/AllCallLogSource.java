/*
 * Adapts the whole call log to CachedQuery: rows from PhoneBookUtils.getAllCallLogCursor,
 * unfiltered and in the provider's default order, become CallLogRecord objects, and ids map back
 * to records through CallLogRecord.byId.
 */
package tiny.lib.phone.utils;

import android.database.Cursor;

import tiny.lib.phone.records.CallLogRecord;
import tiny.lib.phone.records.PhoneRecord;
import tiny.lib.sorm.cursor.CachedQuery;

public final class AllCallLogSource implements CachedQuery {

	@Override
	public Object newInstance(Cursor c) {
		return CallLogRecord.fromCursor(c);
	}

	@Override
	public Cursor newCursor() {
		return PhoneBookUtils.getAllCallLogCursor();
	}

	@Override
	public int getId(Object value) {
		return ((PhoneRecord) value).getId();
	}

	@Override
	public Object getById(int id) {
		return CallLogRecord.byId(id);
	}

}
