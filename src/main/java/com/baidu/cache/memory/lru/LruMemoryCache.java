/*
 * Adds least-recently-used eviction to LimitedMemoryCache. A LinkedHashMap kept in access order
 * holds the least recently used entry first, get touches the entry so it moves to the end, and
 * removeNextValue returns and removes the head. Only values the parent accepted are added to this
 * map.
 */
package com.baidu.cache.memory.lru;

import com.baidu.cache.memory.LimitedMemoryCache;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 以（LRU）方式管理内存缓存
 * 
 *
 */
public class LruMemoryCache<V> extends LimitedMemoryCache<String, V> {

    /**
     * The third argument true selects access order rather than insertion order.
     */
    private final Map<String, V> map = Collections.synchronizedMap(new LinkedHashMap<String, V>(10, 1.1f, true));

    /**
     * @param sizeLimit Maximum sum of the sizes of the values in the cache (in bytes)
     */
    public LruMemoryCache(int sizeLimit) {
        super(sizeLimit); 
    }

    @Override
    public boolean put(String key, V value) {
    	boolean success = false;
        if (super.put(key, value)) {
            map.put(key, value);
            success = true;
        }
        return success;
    }
    
    @Override
    public V get(String key) {
        map.get(key);   // 把请求的对象移到LinkedHashMap的尾部（最近使用）
        return super.get(key);
    }

    @Override
    public void clear() {
        map.clear();
        super.clear();
    }

    @Override
    protected V removeNextValue() {
    	V deletedValue = null;
        // Locks the synchronized map while iterating, because its iterator is not guarded on its
        // own.
        synchronized (map) {
            Iterator<Map.Entry<String, V>> it = map.entrySet().iterator();
            if (it.hasNext()) {     
                Map.Entry<String, V> entry = it.next();
                
                deletedValue = entry.getValue();
                // 在这里只是把LinkedHashMap头部（最久未使用）的对象从map中remove，
                //   其占用Cache的内存没有在此消除。在后续的方法中才会减去相关对象占用的Cache内存大小，
                //   具体请查看并参考 LimitedMemoryCache.java
                it.remove();
            }
            return deletedValue;
        }
    }
}
