/*
 * Feeds the call log to CachedQuery sorted by the date column, building and looking up
 * CallLogRecord objects; the only constructor fixes ascending to false, so rows arrive newest
 * first.
 */
package tiny.lib.phone.utils;

import android.database.Cursor;

import tiny.lib.phone.records.CallLogRecord;
import tiny.lib.phone.records.PhoneRecord;
import tiny.lib.sorm.cursor.CachedQuery;

public final class CallLogSource implements CachedQuery {
	final boolean ascending;

	public CallLogSource() {
		this.ascending = false;
	}

	@Override
	public Object newInstance(Cursor c) {
		return CallLogRecord.fromCursor(c);
	}

	@Override
	public Cursor newCursor() {
		// With ascending false the sort string is "date desc"; the null selection leaves the log
		// unfiltered.
		return PhoneBookUtils.getCallLogCursor("date"
				+ (ascending ? " asc" : " desc"), null);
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
