package tiny.lib.phone.records;

import android.database.Cursor;
import android.provider.CallLog.Calls;

import tiny.lib.phone.types.Direction;
import tiny.lib.phone.utils.PhoneBookUtils;

/**
 * A row of the system call log (CallLog.Calls).
 */
public final class CallLogRecord extends PhoneRecord {

    private CallLogRecord(int id, String number, long dateTime, Direction direction) {
        super(id, number, null, dateTime, direction);
    }

    /**
     * Reads the cursor's current row; null for a null cursor. Rejected and blocked calls count as
     * missed.
     */
    public static CallLogRecord fromCursor(Cursor c) {
        if (c == null) {
            return null;
        }
        final Direction direction;
        switch (c.getInt(c.getColumnIndexOrThrow(Calls.TYPE))) {
            case Calls.OUTGOING_TYPE:
                direction = Direction.Outgoing;
                break;
            case Calls.MISSED_TYPE:
            case Calls.REJECTED_TYPE:
            case Calls.BLOCKED_TYPE:
                direction = Direction.Missed;
                break;
            default:
                direction = Direction.Incoming;
                break;
        }
        return new CallLogRecord(c.getInt(c.getColumnIndexOrThrow(Calls._ID)),
                c.getString(c.getColumnIndexOrThrow(Calls.NUMBER)),
                c.getLong(c.getColumnIndexOrThrow(Calls.DATE)), direction);
    }

    /**
     * Null when the call log has no such row or can't be read.
     */
    public static CallLogRecord byId(int id) {
        final Cursor c = PhoneBookUtils.getCallLogCursor(null, Calls._ID + " = ?", Integer.toString(id));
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
