package tiny.lib.phone.types;

/**
 * Kind of a phone event; the code is what the log's type column stores.
 */
public enum EventType {
    Call(0),
    Sms(1),
    Mms(2);

    public final int code;

    EventType(int code) {
        this.code = code;
    }
}
