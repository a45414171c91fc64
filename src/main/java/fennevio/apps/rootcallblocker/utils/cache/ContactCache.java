package fennevio.apps.rootcallblocker.utils.cache;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.List;

import tiny.lib.misc.cache.memory.BoundedCache;
import tiny.lib.phone.contacts.provider.BaseContact;
import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.contacts.ContactPhoto;
import tiny.lib.phone.contacts.provider.CursorContact;

/**
 * Caches contact lookups by phone number, including misses, with a bound of 1000 as measured by
 * BoundedCache.
 */
public final class ContactCache extends BoundedCache<String, Contact>
{
    /**
     * Marks a number with no contact. Its count is 0, and its name, first, list and iterator are
     * null, so callers must check for it before iterating.
     */
    public static final Contact EMPTY_DIRECTORY = new Contact()
    {
        @Override
        public ContactPhoto getPhoto()
        {
            // EMPTY_CONTACT is read when this method is called, not during class initialisation,
            // so it is already set even though it is declared later.
            return EMPTY_CONTACT;
        }

        @Override
        public int getCount()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            return null;
        }

        @Override
        public BaseContact getFirst()
        {
            return null;
        }

        @Override
        public List<BaseContact> getAll()
        {
            return null;
        }

        @Override
        public Iterator<BaseContact> iterator()
        {
            return null;
        }
    };

    private static final ContactPhoto EMPTY_CONTACT = new ContactPhoto()
    {
        @Override
        public Bitmap getBitmap()
        {
            return null;
        }

        @Override
        public String getKey()
        {
            return null;
        }

        @Override
        public boolean isAvailable()
        {
            return false;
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
