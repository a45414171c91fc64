/*
 * Builds contacts from the platform contacts provider. A phone row (fromCursor, fromRowId) yields
 * a single-number BaseContact. A phone number yields a CursorContact that holds all of the
 * contact's numbers: fromUri resolves a contact id through PhoneLookup, and fromContactId then
 * reads the contact row, the raw contact's account and the phone rows in turn. The contacts list
 * backs getEntries, getPrimary and iterator, and each cursor these methods open is closed through
 * closeQuietly.
 */
package tiny.lib.phone.contacts.provider;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.contacts.PhoneEntry;
import tiny.lib.phone.utils.PhoneBookUtils;

public final class CursorContact extends BaseContact {
    protected CursorContact() {
        this.contacts = new ArrayList<PhoneEntry>();
    }

    protected ArrayList<PhoneEntry> contacts;

    /**
     * Reads the current row of c without moving it, so the caller must position it first; a null
     * cursor yields null. The ContactNumber is built from the same row, so c must also carry the
     * phone columns.
     */
    public static BaseContact fromCursor(Cursor c, DisplayMode mode) {
        if (c != null) {
            BaseContact res = new BaseContact();
            res.rowId = c.getInt(c.getColumnIndex("_id"));
            res.contactId = c.getInt(c.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
            res.displayMode = mode;
            res.displayName = c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
            res.photo = new ContactPhoto(res.contactId);
            res.primaryNumber = new ContactNumber(c);
            res.lookupKey = c.getString(c.getColumnIndexOrThrow(Contacts.LOOKUP_KEY));
            return res;
        } else {
            return null;
        }
    }

    public static BaseContact fromRowId(int rowId, DisplayMode mode) {
        // Selects the phone row whose _id is rowId; an empty result or a null cursor returns null,
        // and a non-null cursor is closed in both cases.
        Cursor c = PhoneBookUtils.queryPhones(null, "_id = ?", new String[]{Integer.toString(rowId)});
        BaseContact res = null;
        if (c != null) {
            if (c.moveToFirst()) {
                res = fromCursor(c, mode);
            }
            c.close();
        }
        return res;
    }

    private static CursorContact fromContactId(int contactId) {
        CursorContact res;
        Cursor c1 = PhoneBookUtils.queryContacts(Contacts.CONTENT_URI, "_id = ?", Integer.toString(contactId));
        // A null cursor or zero rows means there is no contact with that id, so the method returns
        // null.
        if (c1 != null && c1.getCount() != 0) {
            res = new CursorContact();

            res.photo = new ContactPhoto(contactId);
            res.contactId = c1.getInt(c1.getColumnIndexOrThrow(Contacts._ID));
            res.displayName = c1.getString(c1.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
            res.photo = new ContactPhoto(res.contactId);
            res.lookupKey = c1.getString(c1.getColumnIndexOrThrow(Contacts.LOOKUP_KEY));
            Cursor raw = PhoneBookUtils.getRawContactsCursor(res.contactId);
            if (raw != null && raw.getCount() > 0) {
                try {
                    res.accountName = raw.getString(raw.getColumnIndexOrThrow("account_name"));
                    res.accountType = raw.getString(raw.getColumnIndexOrThrow("account_type"));
                } catch (Exception e) {
                    Logger.log("PhoneBookContact", "fromContactCursor()", e);
                }
            }
            closeQuietly(raw);

            Cursor c2 = PhoneBookUtils.getPrimaryPhoneCursor(res.contactId);
            if (c2 != null && c2.moveToFirst()) {
                if (res.contacts == null) {
                    res.contacts = new ArrayList<PhoneEntry>();
                }
                // phone rows of this contact follow each other in the cursor
                do {
                    ContactNumber num = new ContactNumber(c2);
                    // Rows with an empty number are skipped, because the ContactNumber constructor
                    // leaves such entries blank.
                    if (StringUtils.isNotEmpty(num.getNumber())) {
                        res.contacts.add(num);
                    }
                } while (c2.moveToNext() && res.contactId == c2.getInt(c2.getColumnIndexOrThrow(CommonDataKinds.Phone.CONTACT_ID)));
            }
            closeQuietly(c2);
        } else {
            res = null;
        }
        closeQuietly(c1);
        return res;
    }

    public static CursorContact fromPhoneNumber(String number) {
        // The number is URI-encoded so that characters such as + and # stay inside one path
        // segment.
        return fromUri(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)));
    }

    private static CursorContact fromUri(Uri lookupUri) {
        CursorContact res = null;
        Cursor c = null;
        try {
            c = PhoneBookUtils.getIdCursor(lookupUri);
            if (c != null && c.moveToFirst()) {
                // When several contacts share the number, only the first row's contact is used.
                res = fromContactId(c.getInt(c.getColumnIndexOrThrow("_id")));
            }
        } catch (Exception e) {
            // Any exception during the lookup is logged and results in null.
            Logger.log("PhoneBookContact.fromLookupUri()", e);
        } finally {
            closeQuietly(c);
        }
        return res;
    }

    private static void closeQuietly(Cursor c) {
        try {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final List<PhoneEntry> getEntries() {
        return contacts;
    }

    @Override
    public final PhoneEntry getPrimary() {
        // The first stored number acts as the primary; an empty list gives null.
        return contacts.size() > 0 ? contacts.get(0) : null;
    }

    @Override
    public final Iterator<PhoneEntry> iterator() {
        return contacts.iterator();
    }
}
