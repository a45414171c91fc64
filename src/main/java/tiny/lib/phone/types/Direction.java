package tiny.lib.phone.types;

/**
 * Direction of a call or message. Active is a call that was answered (or has ended) and is no
 * longer ringing.
 */
public enum Direction {
    Incoming,
    Outgoing,
    Missed,
    Active
}
