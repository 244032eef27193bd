/*
 * Measures each cached file by its length in bytes against the limit, uses hash-code file names
 * unless a generator is given, and logs a warning when the limit is below 10 Mb.
 */
package com.baidu.cache.disk.sizelimit;

import com.baidu.cache.disk.LimitedDiskCache;
import com.baidu.cache.disk.naming.FileNameGenerator;
import com.baidu.cache.disk.naming.HashCodeFileNameGenerator;
import com.baidu.util.Logger;

import java.io.File;

/**
 * 以图片文件总大小为依据，控制磁盘缓存的大小
 *
 */
public class TotalSizeLimitedDiskCache extends LimitedDiskCache {

    public TotalSizeLimitedDiskCache(File cacheDir, int maxCacheSize) {
        this(cacheDir, new HashCodeFileNameGenerator(), maxCacheSize);
    }
    public TotalSizeLimitedDiskCache(File cacheDir, FileNameGenerator fileNameGenerator, int maxCacheSize) {
        super(cacheDir, fileNameGenerator, maxCacheSize);
        if (maxCacheSize < 10*1024*1024) { // 10 Mb
            Logger.warn("设定的磁盘缓存过小，小于默认推荐大小 (%1$d Mb)，请检查！", 10);
        }
    }
    
    @Override
    protected int getSize(File file) {
        // The int cast matches the int running total kept by the base class.
        return (int) file.length();
    }
}
