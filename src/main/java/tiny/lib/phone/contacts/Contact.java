package tiny.lib.phone.contacts;

import java.util.List;

/**
 * A phone book contact with its phone numbers.
 */
public interface Contact {

    String getDisplayName();

    /**
     * The first (primary) number, or null when the contact has none.
     */
    PhoneEntry getPrimary();

    List<PhoneEntry> getEntries();

    Photo getPhoto();

    int getContactId();
}
