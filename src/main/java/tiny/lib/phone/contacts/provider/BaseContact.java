/*
 * Models a contact that carries one phone entry, the primary number, and exposes it through
 * Contact's list and Iterable views. A factory such as CursorContact.fromCursor uses the protected
 * constructor and then fills the protected and public fields directly. The nested list and
 * iterator read primaryNumber each time they are used, so they show whatever the factory stored.
 * toString picks the name or the number according to displayMode.
 */
package tiny.lib.phone.contacts.provider;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.contacts.PhoneEntry;
import tiny.lib.phone.contacts.Photo;

public class BaseContact implements Iterable<PhoneEntry>, Contact {

    /**
     * Created once in the constructor and returned by getEntries; it holds no copy, so get always
     * returns the current primaryNumber.
     */
    protected SingletonList selfList;
    protected DisplayMode displayMode;
    protected String displayName;
    protected ContactPhoto photo;
    protected ContactNumber primaryNumber;
    protected int contactId;

    public int rowId;
    public String lookupKey;
    public String accountName;
    public String accountType;

    protected BaseContact() {
        selfList = new SingletonList();
        // Number is the default, so toString shows the formatted primary number unless a factory
        // sets another mode.
        displayMode = DisplayMode.Number;
    }

    @Override
    public String toString() {
        // Name shows the display name. Number, Any and All show the formatted primary number,
        // or the display name when there is no primary.
        switch (displayMode) {
            case Name:
                return getDisplayName();
            case Number:
            default:
                PhoneEntry primary = getPrimary();
                return primary != null ? primary.getNumberFormatted() : getDisplayName();
        }
    }

    @Override
    public final String getDisplayName() {
        // Null is replaced by an empty string and cached, so callers never receive null.
        if (displayName == null) {
            displayName = "";
        }
        return displayName;
    }

    @Override
    public List<PhoneEntry> getEntries() {
        return selfList;
    }

    @Override
    public final Photo getPhoto() {
        return photo;
    }

    @Override
    public final int getContactId() {
        return contactId;
    }

    @Override
    public PhoneEntry getPrimary() {
        return primaryNumber;
    }

    @Override
    public Iterator<PhoneEntry> iterator() {
        return new SingleIterator();
    }

    public enum DisplayMode {
        Number, Name, Any, All
    }

    /**
     * Fixed-size view of one element: size is always 1 and get ignores the index, so get(5) still
     * returns primaryNumber, which may be null.
     */
    final class SingletonList extends AbstractList<PhoneEntry> {

        @Override
        public final PhoneEntry get(int location) {
            return primaryNumber;
        }

        @Override
        public final int size() {
            return 1;
        }
    }

    final class SingleIterator implements Iterator<PhoneEntry> {

        /**
         * Counts next calls; hasNext is true only before the first call, so a for-each loop visits
         * primaryNumber exactly once.
         */
        int i = 0;

        @Override
        public final boolean hasNext() {
            return i == 0;
        }

        @Override
        public final PhoneEntry next() {
            i++;
            return primaryNumber;
        }

        @Override
        public final void remove() {
        }
    }
}
