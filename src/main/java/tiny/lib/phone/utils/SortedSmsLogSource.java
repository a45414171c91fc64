/*
 * Serves the SMS log to CachedQuery ordered by date, building and looking up SmsRecord objects.
 * The only constructor sets ascending to false, so newCursor always asks for the newest messages
 * first.
 */
package tiny.lib.phone.utils;

import android.database.Cursor;

import tiny.lib.phone.records.PhoneRecord;
import tiny.lib.phone.records.SmsRecord;
import tiny.lib.sorm.cursor.CachedQuery;

public final class SortedSmsLogSource implements CachedQuery {

	final boolean ascending;

	public SortedSmsLogSource() {
		this.ascending = false;
	}

	@Override
	public Object newInstance(Cursor c) {
		return SmsRecord.fromCursor(c);
	}

	@Override
	public Cursor newCursor() {
		return PhoneBookUtils.getSortedSmsLogCursor(ascending);
	}

	@Override
	public int getId(Object value) {
		return ((PhoneRecord) value).getId();
	}

	@Override
	public Object getById(int id) {
		return SmsRecord.byId(id);
	}

}
