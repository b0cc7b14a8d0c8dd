/*
 * Keeps each value with its own expiry instant in a concurrent map. Expired entries are not swept
 * but are dropped lazily, when containsKey finds them.
 */
package cn.obdevik.common.util;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 带过期时间的线程安全Map
 *
 */
public class AgingMap<K, V> {

    /**
     * 值与过期时刻
     */
    private final Map<K, Map.Entry<V, Long>> map = new ConcurrentHashMap<>();

    /**
     * 存入键值，保留millis毫秒
     */
    public void put(K key, V value, long millis) {
        // Expiry is the put time plus millis. For example, a put at 5000 ms with millis 1000
        // expires at 6000.
        map.put(key, new SimpleImmutableEntry<>(value, System.currentTimeMillis() + millis));
    }

    /**
     * 键存在且未过期
     */
    public boolean containsKey(K key) {
        Map.Entry<V, Long> entry = map.get(key);
        // An entry whose expiry equals the current time already counts as expired. remove(key,
        // entry) deletes only this exact entry, so a newer put made meanwhile survives.
        if (entry != null && entry.getValue() <= System.currentTimeMillis()) {
            map.remove(key, entry);
            return false;
        }
        return entry != null;
    }

}
