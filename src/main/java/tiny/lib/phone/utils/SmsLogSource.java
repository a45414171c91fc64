/*
 * Exposes every SMS row, unfiltered and in provider order, through CachedQuery, building SmsRecord
 * objects from the cursor and resolving ids with SmsRecord.byId.
 */
package tiny.lib.phone.utils;

import android.database.Cursor;

import tiny.lib.phone.records.PhoneRecord;
import tiny.lib.phone.records.SmsRecord;
import tiny.lib.sorm.cursor.CachedQuery;

public final class SmsLogSource implements CachedQuery {

	@Override
	public Object newInstance(Cursor c) {
		return SmsRecord.fromCursor(c);
	}

	@Override
	public Cursor newCursor() {
		return PhoneBookUtils.getSmsLogCursor();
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
