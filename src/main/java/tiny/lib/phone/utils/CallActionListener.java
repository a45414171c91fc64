package tiny.lib.phone.utils;

import tiny.lib.phone.call.CallAction;
import tiny.lib.phone.events.PhoneEvent;

/**
 * Carries out what was decided for a phone event.
 */
public interface CallActionListener {

    /**
     * Applies the action to the call from the number given by key (a normalized number) on the
     * given SIM slot.
     */
    void setCallAction(String key, CallAction action, int slot);

    /**
     * Delivers the allowed message of the event.
     */
    void setCallEventAction(PhoneEvent event, boolean outgoing, int slot);
}
