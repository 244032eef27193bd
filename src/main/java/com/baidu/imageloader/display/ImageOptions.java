package com.baidu.imageloader.display;

import com.baidu.cache.disk.DiskCache;
import com.baidu.cache.disk.naming.FileNameGenerator;
import com.baidu.cache.memory.MemoryCache;

/**
 * 图片缓存配置项
 */
public abstract class ImageOptions<T> {

    final boolean cacheInMemory;

    final boolean cacheOnDisk;

    final MemoryCache<String, T> memoryCache;

    final DiskCache discCache;

    final int delayBeforeLoading;

    /**
     * Copies each builder value once, so later setter calls on the builder do not change an
     * options object that is already built.
     */
    protected ImageOptions(ImageOptionsBuilder<?, T> builder) {
        this.cacheInMemory = builder.cacheInMemory;
        this.cacheOnDisk = builder.cacheOnDisk;
        this.discCache = builder.discCache;
        this.memoryCache = builder.memoryCache;
        this.delayBeforeLoading = builder.delayMillis;
    }

    /**
     * Returns whether to cache images in memory cache
     */
    public boolean isCacheInMemory() {
        return cacheInMemory;
    }

    /**
     * Returns whether to cache images on disk cache
     */
    public boolean isCacheOnDisk() {
        return cacheOnDisk;
    }


    /**
     * A delay of zero or less means loading starts without waiting.
     */
    public boolean isDelayed() {
        return delayBeforeLoading > 0;
    }

    public int getDelayBeforeLoading() {
        return delayBeforeLoading;
    }

    /**
     * Builder for {@link ImageOptions}
     */
    public static class ImageOptionsBuilder<E extends ImageOptionsBuilder, T> {

        protected boolean cacheInMemory = false;

        protected boolean cacheOnDisk = false;

        protected MemoryCache<String, T> memoryCache = null;

        protected DiskCache discCache = null;

        protected FileNameGenerator fallback = null;

        private int delayMillis = 0;

        /**
         * This unchecked cast lets base setters return the subclass builder, so chained calls keep
         * the subclass methods. It only holds when E is the concrete builder class itself.
         */
        protected E self = (E) this;

        /**
         * The cache flags start false and can only be switched on.
         */
        public E cacheInMemory() {
            this.cacheInMemory = true;
            return self;
        }

        /**
         * Sets whether to cache images in disk cache
         */
        public E cacheOnDisk() {
            this.cacheOnDisk = true;
            return self;
        }

        public E memoryCache(MemoryCache<String, T> memoryCache) {
            this.memoryCache = memoryCache;
            return self;
        }

        /**
         * Sets custom {@link DiskCache disk cache} for image loading task.
         */
        public E discCache(DiskCache discCache) {
            this.discCache = discCache;
            return self;
        }

        /**
         * Sets delay time before starting loading task. Default - no delay.
         */
        public E delayBeforeLoading(int delayInMillis) {
            this.delayMillis = delayInMillis;
            return self;
        }
    }

}
