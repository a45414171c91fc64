package tiny.lib.phone.contacts;

/**
 * One phone number, as the phone book, the call log or an event holds it.
 */
public interface PhoneEntry {

    /**
     * True when the given number is the same phone number as this entry's.
     */
    boolean isEqual(String number);

    int getId();

    String getNumber();

    String getNumberFormatted();

    String getNumberRawFormatted();

    Contact getContact();
}
