/*
 * Keeps a running byte total of the cache directory and a map from each tracked file to its
 * last-use time, and deletes the least recently used files when a put would push the total past
 * the limit. The constructor scans the directory once to fill both. After that, put evicts and
 * then counts the new file, getFile refreshes the use time of files that exist, and removeNextFile
 * deletes the entry with the smallest time. Subclasses decide how a file is measured.
 */
package com.baidu.cache.disk;

import com.baidu.cache.disk.naming.FileNameGenerator;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 磁盘缓存限制大小基类
 * 此类提供了控制磁盘缓存大小的机制，超出规定大小时，会自动删除最老的缓存文件。
 *
 */
public abstract class LimitedDiskCache extends BaseDiskCache {

    /**
     * Sum of getSize over the tracked files; only the constructor scan and put change it.
     */
    private int cacheSize = 0;
    private int sizeLimit;

    /**
     * Single calls on the synchronized map are atomic, but iterating over it still needs the
     * explicit lock that removeNextFile takes.
     */
    private final Map<File, Long> lastUsageDates = Collections.synchronizedMap(new HashMap<File, Long>());

    /**
     * 
     * @param cacheDir Directory for file caching
     * @param sizeLimit Cache size limit. If cache size exceeds this limit then oldest (last time of usage) file will be deleted.
     */
    public LimitedDiskCache(File cacheDir, FileNameGenerator fileNameGenerator, int sizeLimit) {
        super(cacheDir, fileNameGenerator);
        this.sizeLimit = sizeLimit;
        // Runs during construction, so the subclass's getSize is called before the subclass
        // constructor body has run.
        calculateCacheSizeAndFillUsageMap();
    }

    /** Calculates cache size */
    private void calculateCacheSizeAndFillUsageMap() {
        int size = 0;
        File[] cachedFiles = getCacheDir().listFiles();
        if (cachedFiles != null) { // 目录不存在或不可读时没有文件
            for (File cachedFile : cachedFiles) {
                size += getSize(cachedFile);
                lastUsageDates.put(cachedFile, cachedFile.lastModified());
            }
        }
        cacheSize = size;
    }
    
    @Override
    public synchronized void put(String key, File file) {
        int valueSize = getSize(file);
        // Evicts oldest files until the new one fits; e.g. total 95, limit 100 and new size 10
        // means at least 5 must be freed. A zero return, as when nothing is tracked, ends the
        // loop, and the new size is added anyway.
        while (cacheSize + valueSize > sizeLimit) {
            int freedSize = removeNextFile();
            if (freedSize == 0)
                break; // 磁盘中没有文件可以删除了
            cacheSize -= freedSize;
        }

        cacheSize += valueSize;
        
        // 更新最后一次使用时间
        Long currentTime = System.currentTimeMillis();
        file.setLastModified(currentTime);
        lastUsageDates.put(file, currentTime);
    }

    @Override
    public File getFile(String key) {
        File file = super.getFile(key);
        // A file not cached yet is tracked once put stores it.
        if (file.exists()) {
            // 更新最后一次使用时间
            Long currentTime = System.currentTimeMillis();
            file.setLastModified(currentTime);
            lastUsageDates.put(file, currentTime);
        }

        return file;
    }

    /**
     * 删除缓存目录中最老的一个文件，并返回被删除文件的大小
     */
    private int removeNextFile() {
        int removedSize = 0;
        if (lastUsageDates.isEmpty()) {
            return removedSize;
        }

        // 查找磁盘中最老的文件
        Long oldestUsage = null;
        File mostLongUsedFile = null;
        Set<Map.Entry<File, Long>> entries = lastUsageDates.entrySet();
        synchronized (lastUsageDates) {
            for (Map.Entry<File, Long> entry : entries) {
                if (mostLongUsedFile == null) {
                    mostLongUsedFile = entry.getKey();
                    oldestUsage = entry.getValue();
                } else {
                    Long lastValueUsage = entry.getValue();
                    if (lastValueUsage < oldestUsage) {
                        oldestUsage = lastValueUsage;
                        mostLongUsedFile = entry.getKey();
                    }
                }
            }
        }

        removedSize = getSize(mostLongUsedFile);
        // If delete fails and the file no longer exists, its stale entry is dropped and the search
        // repeats over the remaining entries.
        if (mostLongUsedFile.delete()) {
            lastUsageDates.remove(mostLongUsedFile);
        } else if (!mostLongUsedFile.exists()) {
            lastUsageDates.remove(mostLongUsedFile);
            return removeNextFile();
        }
        return removedSize;
    }

    /** 返回文件的大小 */
    protected abstract int getSize(File file);

}
