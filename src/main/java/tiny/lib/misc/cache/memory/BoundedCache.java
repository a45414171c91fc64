package tiny.lib.misc.cache.memory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A least-recently-used cache bounded by the total sizeOf its values. A miss in get() creates
 * the value with create(); values that leave the cache, by eviction or replacement, are passed to
 * entryRemoved(). create() runs outside the lock, so a value put meanwhile wins over the created
 * one.
 */
public class BoundedCache<K, V> {

    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(0, 0.75f, true);
    private final int maxSize;
    private int size;
    private int hitCount;
    private int missCount;

    public BoundedCache(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * The cached value, or a newly created one on a miss; null when create() gives none.
     */
    public V get(K key) {
        synchronized (this) {
            V value = map.get(key);
            if (value != null) {
                hitCount++;
                return value;
            }
            missCount++;
        }

        V created = create(key);
        if (created == null) {
            return null;
        }

        V previous;
        synchronized (this) {
            previous = map.put(key, created);
            if (previous != null) {
                map.put(key, previous);
            } else {
                size += sizeOf(created);
            }
        }

        if (previous != null) {
            entryRemoved(false, key, created, previous);
            return previous;
        }
        trimToSize(maxSize);
        return created;
    }

    /**
     * The cached value, or null; never creates one.
     */
    public synchronized V getIfPresent(K key) {
        V value = map.get(key);
        if (value != null) {
            hitCount++;
        } else {
            missCount++;
        }
        return value;
    }

    public V put(K key, V value) {
        V previous;
        synchronized (this) {
            size += sizeOf(value);
            previous = map.put(key, value);
            if (previous != null) {
                size -= sizeOf(previous);
            }
        }

        if (previous != null) {
            entryRemoved(false, key, previous, value);
        }
        trimToSize(maxSize);
        return previous;
    }

    /**
     * Total sizeOf the cached values.
     */
    public synchronized int size() {
        return size;
    }

    public synchronized int hitCount() {
        return hitCount;
    }

    public synchronized int missCount() {
        return missCount;
    }

    /**
     * The value for a missed key; null means none.
     */
    protected V create(K key) {
        return null;
    }

    /**
     * The share of the bound one value takes; 1 unless overridden.
     */
    protected int sizeOf(V value) {
        return 1;
    }

    /**
     * Called, outside the lock, for a value that was evicted (evicted true) or replaced by
     * newValue.
     */
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    }

    private void trimToSize(int maxSize) {
        while (true) {
            K key;
            V value;
            synchronized (this) {
                if (size <= maxSize || map.isEmpty()) {
                    break;
                }
                Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
                Map.Entry<K, V> eldest = it.next();
                key = eldest.getKey();
                value = eldest.getValue();
                it.remove();
                size -= sizeOf(value);
            }
            entryRemoved(true, key, value, null);
        }
    }
}
