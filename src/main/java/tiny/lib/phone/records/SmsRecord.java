package tiny.lib.phone.records;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.Telephony.Sms;

import tiny.lib.phone.types.Direction;
import tiny.lib.phone.utils.PhoneBookUtils;

/**
 * A row of the system SMS store (content://sms). Inbox messages are incoming, every other box
 * (sent, outbox, queued, failed, draft) outgoing.
 */
public final class SmsRecord extends PhoneRecord {

    private SmsRecord(int id, String number, String body, long dateTime, Direction direction) {
        super(id, number, body, dateTime, direction);
    }

    /**
     * Reads the cursor's current row; null for a null cursor.
     */
    public static SmsRecord fromCursor(Cursor c) {
        if (c == null) {
            return null;
        }
        final int type = c.getInt(c.getColumnIndexOrThrow(Sms.TYPE));
        return new SmsRecord(c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID)),
                c.getString(c.getColumnIndexOrThrow(Sms.ADDRESS)),
                c.getString(c.getColumnIndexOrThrow(Sms.BODY)),
                c.getLong(c.getColumnIndexOrThrow(Sms.DATE)),
                type == Sms.MESSAGE_TYPE_INBOX ? Direction.Incoming : Direction.Outgoing);
    }

    /**
     * Null when the SMS store has no such row or can't be read.
     */
    public static SmsRecord byId(int id) {
        final Cursor c = PhoneBookUtils.getSmsLogCursorById(id);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? fromCursor(c) : null;
        } finally {
            c.close();
        }
    }
}
