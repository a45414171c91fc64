/*
 * Holds the fields read from one row in final fields, so a record never changes after the
 * protected constructor sets them. Subclasses build records through that constructor. The number
 * is stored as read and goes through NumberUtils only when formatted or printed.
 */
package tiny.lib.phone.records;

import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.types.Direction;

/**
 * One row of the phone's own call log or SMS store.
 */
public abstract class PhoneRecord {
    protected final int id;
    protected final String number;
    protected final String body;
    protected final long dateTime;
    /**
     * Public and final, read directly, while the other fields are reached through getters.
     */
    public final Direction direction;

    protected PhoneRecord(int id, String number, String body, long dateTime, Direction direction) {
        this.id = id;
        this.number = number;
        this.body = body;
        this.dateTime = dateTime;
        this.direction = direction;
    }

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Formats again on each call, since nothing is cached.
     */
    public String getNumberFormatted() {
        return NumberUtils.format(number);
    }

    public String getNumberRawFormatted() {
        return NumberUtils.formatRaw(number);
    }

    /**
     * The message text; null for calls.
     */
    public String getBody() {
        return body;
    }

    public long getDateTime() {
        return dateTime;
    }

    @Override
    public String toString() {
        // Passes the number through NumberUtils.mask and leaves the body out.
        return getClass().getSimpleName() + "{id=" + id + ", number=" + NumberUtils.mask(number)
                + ", direction=" + direction + ", dateTime=" + dateTime + "}";
    }
}
