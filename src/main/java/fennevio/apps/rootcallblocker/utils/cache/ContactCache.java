package fennevio.apps.rootcallblocker.utils.cache;

import tiny.lib.misc.cache.memory.BoundedCache;
import tiny.lib.phone.contacts.provider.BaseContact;
import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.contacts.provider.ContactPhoto;
import tiny.lib.phone.contacts.provider.CursorContact;

/**
 * Caches contact lookups by phone number, including misses, with a bound of 1000 as measured by
 * BoundedCache.
 */
public final class ContactCache extends BoundedCache<String, Contact>
{
    /**
     * Marks a number with no contact: an empty name, no number (its one entry is null) and a photo
     * without picture, so callers must check for it before iterating.
     */
    public static final Contact EMPTY_DIRECTORY = new BaseContact()
    {
        {
            displayMode = DisplayMode.Name;
            photo = new ContactPhoto(0);
        }
    };

    private ContactCache()
    {
        super(1000);
    }

    @Override
    public Contact create(String key)
    {
        // A failed lookup becomes the empty marker, so create never returns null.
        Contact result = CursorContact.fromPhoneNumber(key);
        if (result != null)
        {
            return result;
        }
        else
        {
            return ContactCache.EMPTY_DIRECTORY;
        }
    }

    /**
     * The instance is created when getInstance is first called, and class initialisation makes
     * that thread-safe.
     */
    static final class ContactCacheHolder
    {
        static final ContactCache INSTANCE = new ContactCache();

        private ContactCacheHolder()
        {
        }
    }

    public static ContactCache getInstance()
    {
        return ContactCacheHolder.INSTANCE;
    }
}
