/*
 * Key-value cache contract in which put reports whether the value was accepted.
 */
package com.baidu.cache.memory;

public interface MemoryCache<K, V> {
    /**
     * 存放缓存
     * @return 该对象是否被缓存成功
     */
    public boolean put(K key, V value);

    public V get(K key);

    public void clear();
}
