/*
 * Maps a cache key to a file in one cache directory by asking the name generator for a file name;
 * subclasses supply put and reach the directory through getCacheDir.
 */
package com.baidu.cache.disk;

import com.baidu.cache.disk.naming.FileNameGenerator;

import java.io.File;

/**
 * Disk缓存基类
 *
 */
public abstract class BaseDiskCache implements DiskCache {
    private File cacheDir;
    private FileNameGenerator fileNameGenerator;

    public BaseDiskCache(File cacheDir, FileNameGenerator fileNameGenerator) {
        this.cacheDir = cacheDir;
        this.fileNameGenerator = fileNameGenerator;
    }

    public File getFile(String key) {
        String fileName = fileNameGenerator.generate(key);
        return new File(cacheDir, fileName);
    }

    protected File getCacheDir() {
        return cacheDir;
    }
}
