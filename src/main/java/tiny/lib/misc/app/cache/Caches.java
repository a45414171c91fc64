package tiny.lib.misc.app.cache;

import java.util.HashMap;

import tiny.lib.misc.app.render.RendererHost;

/**
 * Caches handed to renderers as their options, so cached values can be shared between renderers
 * and outlive them.
 */
public final class Caches {

    private Caches() {
    }

    /**
     * A thread-safe map of cached values; null is a valid cached value.
     */
    public static class RendererCache extends RendererHost.Options {
        private final HashMap<Object, Object> values = new HashMap<Object, Object>();

        public synchronized boolean containsKey(Object key) {
            return values.containsKey(key);
        }

        public synchronized Object get(Object key) {
            return values.get(key);
        }

        public synchronized void put(Object key, Object value) {
            values.put(key, value);
        }

        public synchronized void clear() {
            values.clear();
        }
    }

    /**
     * Contact names by phone number.
     */
    public static class NameCache extends RendererCache {
    }
}
