package tiny.lib.phone.model;

import tiny.lib.phone.contacts.PhoneEntry;
import tiny.lib.phone.types.EventType;

/**
 * A call or message from a number, as events and log entries describe it.
 */
public interface EventInfo extends PhoneEntry {

    String getBody();

    long getDateTime();

    EventType getType();

    int getSlotNumber();
}
