/*
 * Caches up to 50 message items keyed by message URI string, building a missing one from the
 * parsed URI.
 */
package fennevio.apps.rootcallblocker.utils.cache;

import android.net.Uri;

import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.cache.memory.BoundedCache;
import tiny.lib.phone.mms.ui.MessageItem;

public final class MessageItemCache extends BoundedCache<String, MessageItem>
{

    @Override
    public MessageItem create(String messageUri)
    {
        return MessageItem.create(AppContext.application, Uri.parse(messageUri));
    }

    @Override
    public int sizeOf(MessageItem item)
    {
        // Every item counts as 1, so the bound of 50 passed by the constructor is a count of
        // items, not bytes.
        return 1;
    }

    public MessageItemCache()
    {
        super(50);
    }

    public static final class MessageItemCacheHolder
    {
        public static final MessageItemCache INSTANCE = new MessageItemCache();

        private MessageItemCacheHolder()
        {
        }
    }
}
