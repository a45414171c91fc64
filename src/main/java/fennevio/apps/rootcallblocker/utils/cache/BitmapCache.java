/*
 * Memory-bounded cache of contact photo bitmaps, keyed by Photo and reached through the
 * BitmapCacheHolder singleton. A missing entry is built from the contact's photo or from the
 * shared default photo. Sizes are counted in bytes against a 6 MiB limit, and removed bitmaps are
 * recycled unless they are the shared default.
 */
package fennevio.apps.rootcallblocker.utils.cache;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import tiny.lib.log.Logger;
import tiny.lib.misc.cache.memory.BoundedCache;
import tiny.lib.phone.contacts.Photo;
import tiny.lib.phone.utils.PhoneBookUtils;

public final class BitmapCache extends BoundedCache<Photo, Bitmap>
{
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public int sizeOf(Bitmap item)
    {
        // The shared default bitmap counts as 1, so placeholders for many contacts barely use the
        // budget even though they are all the same object.
        Bitmap def = PhoneBookUtils.getDefaultPhotoBitmap();
        if (item == def)
        {
            return 1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            return item.getByteCount();
        }
        else
        {
            // Before API 12 there is no getByteCount, so the size is row bytes times height; for
            // example, 96 rows of 384 bytes give 36864.
            return item.getRowBytes() * item.getHeight();
        }
    }

    @Override
    public void entryRemoved(boolean evicted, Photo key, Bitmap oldValue, Bitmap newValue)
    {
        super.entryRemoved(evicted, key, oldValue, newValue);

        Logger.debug("ContactThumbnailCache", "entryRemoved() evicted: %s", evicted);

        if (oldValue == null)
        {
            return;
        }
        Bitmap def = PhoneBookUtils.getDefaultPhotoBitmap();
        // The default bitmap is shared by other entries and must stay usable, so only a contact's
        // own bitmap is recycled.
        if (oldValue != def)
        {
            oldValue.recycle();
        }
    }

    @Override
    public Bitmap create(Photo key)
    {
        Logger.debug("ContactThumbnailCache", "create(%s): hc: %s, mc: %s, size: %s ",
                key, hitCount(), missCount(), size());
        if (key.hasPhoto())
        {
            return key.getPhoto();
        }
        return PhoneBookUtils.getDefaultPhotoBitmap();
    }

    private BitmapCache()
    {
        // 6 * 1024 * 1024 = 6291456 bytes, in the same byte units that sizeOf returns.
        super(6 * 1024 * 1024);
    }

    public static final class BitmapCacheHolder
    {
        private static final BitmapCache INSTANCE = new BitmapCache();

        private BitmapCacheHolder()
        {
        }

        public static BitmapCache getInstance()
        {
            return INSTANCE;
        }
    }

}
