package tiny.lib.phone.contacts;

/**
 * One row of the phone book's contact groups.
 */
public final class ContactGroup {
    public int id;
    public String title;
    public int count;
    public String accountName;

    @Override
    public String toString() {
        return title;
    }
}
