package tiny.lib.sorm.cursor;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Identity map of loaded entities, one per entity class: while an object is referenced anywhere,
 * lookups of its id return that same object. Entries are weak, so unreferenced objects are
 * dropped and loaded again on the next lookup.
 */
public final class ObjectCache {

    private static final ConcurrentHashMap<Class<?>, ConcurrentHashMap<Integer, WeakReference<Object>>> caches =
            new ConcurrentHashMap<Class<?>, ConcurrentHashMap<Integer, WeakReference<Object>>>();

    private ObjectCache() {
    }

    private static ConcurrentHashMap<Integer, WeakReference<Object>> of(Class<?> type) {
        ConcurrentHashMap<Integer, WeakReference<Object>> cache = caches.get(type);
        if (cache == null) {
            caches.putIfAbsent(type, new ConcurrentHashMap<Integer, WeakReference<Object>>());
            cache = caches.get(type);
        }
        return cache;
    }

    /**
     * Sets up the cache of type. The owning table is not kept.
     */
    public static <E> void register(Class<E> type, DbTable<?> table) {
        of(type);
    }

    public static <E> E get(Class<E> type, int id) {
        WeakReference<Object> ref = of(type).get(id);
        return ref != null ? type.cast(ref.get()) : null;
    }

    /**
     * Caches object under id in the cache of its class. Returns object; null is not cached.
     */
    public static <E> E put(int id, E object) {
        if (object != null)
            of(object.getClass()).put(id, new WeakReference<Object>(object));
        return object;
    }

    public static <E> void remove(Class<E> type, int id) {
        of(type).remove(id);
    }

    public static <E> void clear(Class<E> type) {
        of(type).clear();
    }
}
