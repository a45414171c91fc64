/*
 * Holds one phone row read from a contacts Cursor that is positioned on a Phone data row, and
 * formats the number lazily for display and comparison. The constructor reads the other columns
 * only when the number is non-empty. Otherwise every field keeps its default: zero ids, null
 * number and label, and not primary.
 */
package tiny.lib.phone.contacts.provider;

import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;

import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.contacts.PhoneEntry;

public final class ContactNumber implements PhoneEntry {
    private int rowId = 0, type = 0;
    private String label;
    private boolean primary;
    private String number, formattedNumber, rawFormattedNumber;

    private ContactNumber() {
    }

    public ContactNumber(Cursor cursor) {
        String number = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER));
        String label = null;
        int rowId = 0, type = 0;
        boolean primary = false;
        if (!StringUtils.isEmpty(number)) {
            rowId = cursor.getInt(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone._ID));
            type = cursor.getInt(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.TYPE));
            label = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.LABEL));
            // A custom label (type 0) that is present is kept as stored; for any other type, or
            // when no label is stored, the platform's localized label for the type is used
            // instead, so a stored label with a non-zero type is replaced.
            if (label == null || type != 0) {
                label = CommonDataKinds.Phone.getTypeLabel(Resources.getSystem(), type, label).toString();
            }
            int intPrimary = cursor.getInt(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.IS_PRIMARY));
            primary = intPrimary != 0;
            this.rowId = rowId;
            this.type = type;
            this.primary = primary;
            this.number = number;
            this.label = label;
        }
    }

    @Override
    public boolean isEqual(String other) {
        // Compares against the raw-formatted form of this number, so differently spelled copies of
        // one number can match; null never matches.
        return other != null && NumberUtils.isSameNumber(getNumberRawFormatted(), other);
    }

    @Override
    public int getId() {
        return rowId;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getNumberFormatted() {
        // Formatted on the first call and cached; number has no setter after construction, so the
        // cache cannot go stale.
        if (formattedNumber == null) {
            formattedNumber = NumberUtils.format(number);
        }
        return formattedNumber;
    }

    @Override
    public String getNumberRawFormatted() {
        if (rawFormattedNumber == null) {
            rawFormattedNumber = NumberUtils.formatRaw(number);
        }
        return rawFormattedNumber;
    }

    @Override
    public Contact getContact() {
        return null;
    }
}
