/*
 * Lets Volley's ImageLoader look up bitmaps first in the memory cache and then on disk, and store
 * new bitmaps in both caches.
 */
package com.baidu.request.type;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.baidu.request.cache.DiskCacheManager;
import com.baidu.request.cache.MemoryCache;

/**
 * 配置内存 & 磁盘缓存
 */
public class VolleyImageCache implements ImageLoader.ImageCache {

    @Override
    public Bitmap getBitmap(String url) {
        // 优先由内存缓存读取，其次由磁盘缓存获取；该方式对 Volley 屏蔽，减少数据的多次拷贝
        Bitmap bitmap = MemoryCache.getInstance().get(url);
        if (bitmap == null) {
            // A disk hit is returned without being added to the memory cache.
            bitmap = DiskCacheManager.getInstance().get(url);
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        // The disk cache is written first; DiskCacheManager hashes the URL itself, while the
        // memory cache uses it unchanged.
        DiskCacheManager.getInstance().put(url, bitmap);
        MemoryCache.getInstance().put(url, bitmap);
    }
}
