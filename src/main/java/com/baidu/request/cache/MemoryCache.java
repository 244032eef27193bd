/*
 * Keeps one process-wide in-memory LRU cache of bitmaps bounded at 10 MB. A null key is ignored by
 * put, and get returns null for it.
 */
package com.baidu.request.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * 以一个LinkedHashMap的形式完成最低限度的内存缓存
 */
public class MemoryCache {

    /**
     * 内存缓存
     */
    private LruCache<String, Bitmap> cache;

    private MemoryCache() {
        cache = new LruCache<String, Bitmap>(10 * 1024 * 1024) {
            /**
             * @return size in bytes
             */
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Size is counted in bytes: a 100×100 ARGB_8888 bitmap has 400 row bytes, so it
                // counts as 40,000 of the 10 MB.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    private static MemoryCache instance;

    public static MemoryCache getInstance() {
        if (instance == null) {
            instance = new MemoryCache();
        }

        return instance;
    }

    /**
     * 添加 bitmap 到缓存
     *
     * @param url    图片地址
     * @param bitmap 图片数据
     */
    public void put(String url, Bitmap bitmap) {
        if (url != null) {
            cache.put(url, bitmap);
        }
    }

    /**
     * 获取指定key的bitmap
     *
     * @param url 图片地址
     */
    public Bitmap get(String url) {
        if (url == null) {
            return null;
        }
        return cache.get(url);
    }
}
