package tiny.lib.phone.calls;

import android.os.Bundle;
import android.telephony.TelephonyManager;

import tiny.lib.phone.contacts.NumberUtils;

/**
 * A call event as the phone daemon reports it: extras "number", "state" (one of
 * TelephonyManager.CALL_STATE_*), "outgoing" and "e_slot_number" (the SIM slot).
 */
public final class CallEventData {
    public final String number;
    public final int state;
    public final boolean outgoing;
    public final int slot;

    private CallEventData(String number, int state, boolean outgoing, int slot) {
        this.number = number;
        this.state = state;
        this.outgoing = outgoing;
        this.slot = slot;
    }

    /**
     * Null when the extras carry no number.
     */
    public static CallEventData create(Bundle extras) {
        if (extras == null || extras.getString("number") == null) {
            return null;
        }
        return new CallEventData(extras.getString("number"),
                extras.getInt("state", TelephonyManager.CALL_STATE_RINGING),
                extras.getBoolean("outgoing", false),
                extras.getInt("e_slot_number", 0));
    }

    @Override
    public String toString() {
        return "CallEventData{number=" + NumberUtils.mask(number) + ", state=" + state
                + ", outgoing=" + outgoing + ", slot=" + slot + "}";
    }
}
