package tiny.lib.phone.events;

import android.telephony.TelephonyManager;

import tiny.lib.phone.call.CallAction;
import tiny.lib.phone.calls.CallEventData;
import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.contacts.provider.CursorContact;
import tiny.lib.phone.model.EventInfo;
import tiny.lib.phone.sms.MultipartSms;
import tiny.lib.phone.types.Direction;
import tiny.lib.phone.types.EventType;
import tiny.lib.phone.utils.CallActionListener;
import tiny.lib.phone.wap.WapPushMessage;

/**
 * A call or message that is happening now. The action decided for it goes to its listener: for a
 * call the listener applies it to the call, for a message it delivers the message when allowed.
 * Events without a listener only record the action.
 */
public final class PhoneEvent implements EventInfo {
    private final CallActionListener listener;
    private final EventType type;

    public final Direction direction;
    /**
     * The direction the event had when it began.
     */
    public final Direction origin;
    public final String number;
    public final String minMatch;
    public final String body;
    public final long time;
    public final int slot;
    public final MultipartSms sms;
    public final WapPushMessage.WapPushData wapPush;

    /**
     * The call is still going on.
     */
    public boolean alive;
    public boolean ringing;
    /**
     * The listener can still act on the event (hang up a ringing call).
     */
    public boolean actionable;
    /**
     * The event may be logged and notified.
     */
    public boolean reportable;
    public CallAction action = CallAction.None;

    private Contact contact;
    private boolean contactLoaded;

    private PhoneEvent(CallActionListener listener, EventType type, Direction direction, Direction origin,
                       String number, String body, long time, int slot, MultipartSms sms) {
        this.listener = listener;
        this.type = type;
        this.direction = direction;
        this.origin = origin;
        this.number = number;
        this.minMatch = NumberUtils.toMinMatch(NumberUtils.formatRaw(number));
        this.body = body;
        this.time = time;
        this.slot = slot;
        this.sms = sms;
        this.wapPush = sms != null ? sms.wapPushData : null;
    }

    /**
     * A call reported by the phone daemon. A ringing incoming call is actionable; an ended call
     * (idle state) is no longer alive.
     */
    public static PhoneEvent create(CallActionListener listener, CallEventData data) {
        final Direction direction = data.outgoing ? Direction.Outgoing
                : data.state == TelephonyManager.CALL_STATE_RINGING ? Direction.Incoming : Direction.Active;
        final PhoneEvent event = new PhoneEvent(listener, EventType.Call, direction, data.outgoing ? Direction.Outgoing : Direction.Incoming,
                data.number, null, System.currentTimeMillis(), data.slot, null);
        event.alive = data.state != TelephonyManager.CALL_STATE_IDLE;
        event.ringing = data.state == TelephonyManager.CALL_STATE_RINGING;
        event.actionable = event.ringing && !data.outgoing;
        event.reportable = true;
        return event;
    }

    /**
     * A received (or sent) message; an MMS notification gives an Mms event.
     */
    public static PhoneEvent create(CallActionListener listener, MultipartSms sms, boolean outgoing) {
        final Direction direction = outgoing ? Direction.Outgoing : Direction.Incoming;
        final PhoneEvent event = new PhoneEvent(listener, sms.mms ? EventType.Mms : EventType.Sms, direction, direction,
                sms.sender, sms.body, System.currentTimeMillis(), sms.parts.get(0).slot, sms);
        event.actionable = !outgoing;
        event.reportable = true;
        return event;
    }

    /**
     * An event seen by the phone itself (without the daemon); an incoming event is actionable.
     */
    public static PhoneEvent create(CallActionListener listener, EventType type, Direction direction, Direction origin, Builder builder) {
        final PhoneEvent event = new PhoneEvent(listener, type, direction, origin, builder.number, null, builder.time, 0, null);
        event.actionable = direction == Direction.Incoming;
        event.reportable = true;
        return event;
    }

    /**
     * An event without a listener, so its action is only recorded.
     */
    public static PhoneEvent create(EventType type, Direction direction, String number, String body, boolean reportable, long time) {
        final PhoneEvent event = new PhoneEvent(null, type, direction, direction, number, body, time, 0, null);
        event.reportable = reportable;
        return event;
    }

    /**
     * Calls: performs the action when the event is actionable. Messages: see setSmsAction.
     */
    public void setAction(CallAction action) {
        if (type != EventType.Call) {
            setSmsAction(action);
        } else if (actionable) {
            performAction(action);
        } else {
            this.action = action;
        }
    }

    /**
     * Records the action; an allowed message is handed to the listener for delivery.
     */
    public void setSmsAction(CallAction action) {
        this.action = action;
        if (action.isAllowed() && listener != null && sms != null) {
            listener.setCallEventAction(this, direction == Direction.Outgoing, slot);
        }
    }

    /**
     * Records the action and has the listener apply it to the call.
     */
    public void performAction(CallAction action) {
        this.action = action;
        if (listener != null) {
            listener.setCallAction(NumberUtils.normalize(number), action, slot);
        }
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public long getDateTime() {
        return time;
    }

    @Override
    public EventType getType() {
        return type;
    }

    @Override
    public int getSlotNumber() {
        return slot;
    }

    @Override
    public boolean isEqual(String other) {
        return other != null && NumberUtils.isSameNumber(getNumberRawFormatted(), other);
    }

    /**
     * Events are not stored, so they have no id.
     */
    @Override
    public int getId() {
        return 0;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getNumberFormatted() {
        return NumberUtils.format(number);
    }

    @Override
    public String getNumberRawFormatted() {
        return NumberUtils.formatRaw(number);
    }

    /**
     * The phone book contact with this number, looked up on first use; null when there is none.
     */
    @Override
    public Contact getContact() {
        if (!contactLoaded) {
            contact = NumberUtils.isSpecialNumber(number) ? null : CursorContact.fromPhoneNumber(number);
            contactLoaded = true;
        }
        return contact;
    }

    @Override
    public String toString() {
        return "PhoneEvent{type=" + type + ", direction=" + direction + ", origin=" + origin
                + ", number=" + NumberUtils.mask(number) + ", slot=" + slot + ", action=" + action
                + ", alive=" + alive + ", ringing=" + ringing + ", actionable=" + actionable + "}";
    }

    public static final class Builder {
        long time;
        String number;

        public Builder time(long time) {
            this.time = time;
            return this;
        }

        public Builder number(String number) {
            this.number = number;
            return this;
        }
    }
}
