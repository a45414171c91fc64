/*
 * Turns each current row of PhoneBookUtils.getContactGroupsCursor into a ContactGroup for a
 * CursorBinding, copying the group id, title, member count and account name.
 */
package tiny.lib.phone.utils;

import android.database.Cursor;
import android.provider.ContactsContract;

import tiny.lib.phone.contacts.ContactGroup;
import tiny.lib.sorm.cursor.CursorBinding;

public final class ContactGroupSource implements CursorBinding {

    @Override
    public Cursor newCursor() {
        return PhoneBookUtils.getContactGroupsCursor();
    }

    @Override
    public Object newInstance(Cursor c) {
        ContactGroup contactGroup = null;
        // A null cursor yields null rather than an exception. getColumnIndexOrThrow throws if any
        // of the four columns is absent, and the groups query projects all four.
        if (c != null) {
            contactGroup = new ContactGroup();
            contactGroup.id = c.getInt(c
                    .getColumnIndexOrThrow(ContactsContract.Groups._ID));
            contactGroup.title = c.getString(c
                    .getColumnIndexOrThrow(ContactsContract.Groups.TITLE));
            contactGroup.count = c.getInt(c
                    .getColumnIndexOrThrow(ContactsContract.Groups.SUMMARY_COUNT));
            contactGroup.accountName = c.getString(c
                    .getColumnIndexOrThrow(ContactsContract.Groups.ACCOUNT_NAME));
        }
        return contactGroup;
    }


}
