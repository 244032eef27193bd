/*
 * Bundles everything a DisplayImageTask needs for one request: the view, target size, options,
 * listener and per-URI lock. It also holds the URI percent-encoded with the listed characters kept
 * literal, and the memory-cache key.
 */
package com.baidu.imageloader.display;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.baidu.imageloader.task.TaskCallback;
import com.baidu.util.CacheKeyUtil;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Information for load'n'display image task
 */
final class ImageLoadingInfo {

    final String encodedUri;

    final String memoryCacheKey;

    final ImageView imageView;

    final ImageSize targetSize;

    final TaskCallback<Bitmap> listener;

    final DisplayOptions options;

    final ReentrantLock uriLock;

    public ImageLoadingInfo(String uri, ImageView imageView, ImageSize targetSize, DisplayOptions options,
            TaskCallback<Bitmap> listener, ReentrantLock loadFromUriLock) {
        this.encodedUri = Uri.encode(uri, "@#&=*+-_.,:!?()/~'%"); // 转码
        this.imageView = imageView;
        this.targetSize = targetSize;
        this.options = options;
        this.listener = listener;
        this.uriLock = loadFromUriLock;
        // The key is built from the raw URI, not the encoded one, so it equals the key ImageLoader
        // recorded for the view.
        this.memoryCacheKey = CacheKeyUtil.buildKey(uri, targetSize);
    }
}
