package com.baidu.cache.memory;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds values through soft references, so values that a subclass has stopped counting can be
 * freed by the garbage collector.
 */
public abstract class BaseMemoryCache<K, V> implements MemoryCache<K, V> {
    private final Map<K, Reference<V>> softMap = Collections.synchronizedMap(new HashMap<K, Reference<V>>());

    @Override
    public boolean put(K key, V value) {
        softMap.put(key, new SoftReference<V>(value));
        return true;
    }

    @Override
    public V get(K key) {
        Reference<V> reference = softMap.get(key);
        return reference == null ? null : reference.get();
    }

    @Override
    public void clear() {
        softMap.clear();
    }
}
