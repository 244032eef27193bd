/*
 * Application facade over the image loading engine that owns the caches and display presets. Three
 * LRU memory caches are built when the class loads. init builds the disk caches under the app
 * cache directory and the four DisplayOptions presets, then fetches the engine. displayImage
 * forwards to the engine with the default preset, so init must run first; until then engine is
 * null and displayImage throws NullPointerException.
 */
package com.baidu.lib.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.baidu.cache.disk.DiskCache;
import com.baidu.cache.disk.sizelimit.TotalSizeLimitedDiskCache;
import com.baidu.cache.memory.MemoryCache;
import com.baidu.cache.memory.lru.LruMemoryCache;
import com.baidu.imageloader.display.DisplayOptions;
import com.baidu.lib.imageloader.display.displayer.RoundedBitmapDisplayer;
import com.baidu.imageloader.task.TaskCallback;
import com.baidu.util.AppCacheDirs;
import com.baidu.panocam.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {
    /**
     * Selects which memory and disk cache pair a kind of image uses.
     */
    public enum CacheType {
        Normal, Header, BigImage
    }
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ImageLoader INSTANCE = new ImageLoader();

    private static com.baidu.imageloader.display.ImageLoader engine;
    private static DisplayOptions defaultOptions = null;
    private static DisplayOptions headerOptions = null;
    private static DisplayOptions bigImageOptions = null;
    private static DisplayOptions roundedOptions = null;

    /**
     * Limits given as 4, 2 and 1 times 1024*1024 for normal, header and big images.
     */
    private static MemoryCache<String, Bitmap> normalMemoryCache = new LruMemoryCache<Bitmap>(4 * 1024 * 1024);
    private static MemoryCache<String, Bitmap> headerMemoryCache = new LruMemoryCache<Bitmap>(2 * 1024 * 1024);
    private static MemoryCache<String, Bitmap> bigImageMemoryCache = new LruMemoryCache<Bitmap>(1 * 1024 * 1024);

    private static Map<CacheType, MemoryCache<String, Bitmap>> memoryCaches = new HashMap<CacheType, MemoryCache<String, Bitmap>>();

    static {
        memoryCaches.put(CacheType.Normal, normalMemoryCache);
        memoryCaches.put(CacheType.Header, headerMemoryCache);
        memoryCaches.put(CacheType.BigImage, bigImageMemoryCache);
    }

    private static Map<CacheType, DiskCache> discCaches = new HashMap<CacheType, DiskCache>();

    public static ImageLoader getInstance() {
        synchronized (INSTANCE) {
            return INSTANCE;
        }
    }

    private ImageLoader() {
        super();
    }

    /**
     * Each call rebuilds the disk caches and presets and replaces the previous ones in the static
     * fields.
     */
    public void init(Context context,String disk_folder) {
        File defaultCacheDir = AppCacheDirs.getDiskCacheDir(context.getApplicationContext(),disk_folder,"");
        // The normal and header disk caches share this one directory, with limits of 50 and 80
        // times 1024*1024.
        DiskCache normalDiscCache = new TotalSizeLimitedDiskCache(defaultCacheDir, 50 * 1024 * 1024);
        discCaches.put(CacheType.Normal, normalDiscCache);
        // Every preset decodes to RGB_565, two bytes per pixel with no alpha, half the memory of
        // ARGB_8888.
        defaultOptions = new DisplayOptions.DisplayOptionsBuilder()
                .stubImageRes(R.drawable.listview_default_pic)
                .errorImageRes(R.color.photo_bg_color)
                .resetViewBeforeLoading()
                .cacheInMemory()
                .cacheOnDisk()
                .memoryCache(normalMemoryCache)
                .discCache(normalDiscCache)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        DiskCache shopDiscCache = new TotalSizeLimitedDiskCache(defaultCacheDir, 80 * 1024 * 1024);
        discCaches.put(CacheType.Header, shopDiscCache);
        // Header images get rounded corners of radius 5, no loading delay, and the background
        // color as both placeholder and error image.
        headerOptions = new DisplayOptions.DisplayOptionsBuilder()
                .stubImageRes(R.color.photo_bg_color)
                .errorImageRes(R.color.photo_bg_color)
                .resetViewBeforeLoading()
                .cacheInMemory()
                .cacheOnDisk()
                .memoryCache(headerMemoryCache)
                .delayBeforeLoading(0)
                .displayer(new RoundedBitmapDisplayer(5))
                .discCache(shopDiscCache)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Big images are kept in their own BigPicture subdirectory, with a limit of 100 times
        // 1024*1024.
        File bigCacheDir = AppCacheDirs.getDiskCacheDir(context.getApplicationContext(),disk_folder, "BigPicture");
        DiskCache bigImageDiscCache = new TotalSizeLimitedDiskCache(bigCacheDir, 100 * 1024 * 1024);
        discCaches.put(CacheType.BigImage, bigImageDiscCache);
        // Unlike the other presets, this one sets no stub image.
        bigImageOptions = new DisplayOptions.DisplayOptionsBuilder()
                .errorImageRes(R.color.photo_bg_color)
                .resetViewBeforeLoading()
                .cacheInMemory()
                .memoryCache(bigImageMemoryCache)
                .cacheOnDisk()
                .delayBeforeLoading(0)
                .discCache(bigImageDiscCache)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Reuses the normal memory and disk caches; it differs from the default preset in its
        // rounded displayer (radius 14) and its background-color placeholder.
        roundedOptions = new DisplayOptions.DisplayOptionsBuilder()
                .stubImageRes(R.color.photo_bg_color)
                .errorImageRes(R.color.photo_bg_color)
                .resetViewBeforeLoading()
                .cacheInMemory()
                .cacheOnDisk()
                .memoryCache(normalMemoryCache)
                .displayer(new RoundedBitmapDisplayer(14))
                .discCache(normalDiscCache)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // Assigned last, so displayImage stays unusable until every preset above is built.
        engine = com.baidu.imageloader.display.ImageLoader.getInstance();
    }
    public void displayImage(final String url, final ImageView imageView) {
        engine.displayImage(url, imageView, defaultOptions);
    }

    /**
     * Same as the two-argument form, but also reports loading events to the given callback.
     */
    public void displayImage(final String url, final ImageView imageView, TaskCallback<Bitmap> listener) {
        engine.displayImage(url, imageView, defaultOptions, listener);
    }
}
