/*
 * Counts values in a list with a running byte total, and before counting a new value it asks the
 * subclass's removeNextValue for values to drop until the new one fits within the limit. getSize
 * measures Bitmap and File values and throws for any other type. The value is passed to the
 * superclass put whether or not it was counted.
 */
package com.baidu.cache.memory;

import android.graphics.Bitmap;

import com.baidu.util.Logger;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 有内存大小限制的缓存，当内存超出大小时将删除缓存中的对象。
 *
 */
public abstract class LimitedMemoryCache<K, V> extends BaseMemoryCache<K, V>  {

    private int cacheSize = 0;
    private final int sizeLimit;    // 内存大小的限制

    /**
     * Holds the values counted in cacheSize; a size is subtracted only when removing the value
     * from this list succeeds, so no value is subtracted twice.
     */
    private final List<V> valueList = Collections.synchronizedList(new LinkedList<V>());
  
    public LimitedMemoryCache(int sizeLimit) {
        this.sizeLimit = sizeLimit;
        if (sizeLimit > 16 * 1024 * 1024) // 16 Mb
            Logger.warn("You set too large memory cache size (more than %1$d Mb)", 16);
    }

    @Override
    public boolean put(K key, V value) { 
    	boolean putSuccessfully = false;
        long valueSize = getSize(value);
        int sizeLimit = getSizeLimit();
        
        // A value replaced under the same key no longer counts.
        V oldValue = super.get(key);
        if (oldValue != null && valueList.remove(oldValue)) {
            cacheSize -= getSize(oldValue);
        }
        if (valueSize < sizeLimit) {  // 当对象自身大小值超过Cache大小，将不被缓存。
        	// 为保证新对象能够放入Cache，将删除一些老旧对象
            while (cacheSize + valueSize > sizeLimit) {
                V removedValue = removeNextValue();
                if (valueList.remove(removedValue)) {
                	cacheSize -= getSize(removedValue);
                }
            }
            
            valueList.add(value);
            cacheSize += valueSize;

            putSuccessfully = true;
        }
        super.put(key, value);
        return putSuccessfully;
    }

    @Override
    public void clear() {
        valueList.clear();
        cacheSize = 0;
        super.clear();
    }

    protected int getSizeLimit() {
        return sizeLimit;
    }
    
    protected long getSize(V value) {
    	long l = 0;
    	if (value instanceof Bitmap) {
        	Bitmap bm = (Bitmap)value;
    		// Bitmap size is bytes per row times row count, e.g. 400 bytes per row and 300 rows
    		// give 120000.
    		l = bm.getRowBytes() * bm.getHeight();
    	}
    	else if (value instanceof File) {
    		l = ((File)value).length();
    	}
    	else {
    		throw new IllegalArgumentException("请在LimitedMemoryCache.java的getSize()方法中添加计算该对象占用内存大小的逻辑!!!");
    	}
    	return l;
    }

    /**
     * 删除Cache中的旧对象
     * @return 从Cache中移除的对象
     */
    protected abstract V removeNextValue();
}
