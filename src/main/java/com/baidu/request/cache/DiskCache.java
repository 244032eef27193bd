/*
 * Stores bitmaps as compressed files in one directory and keeps an access-ordered map from key to
 * file path, so the least recently used entries can be deleted. create checks the directory before
 * an instance is built. put compresses a bitmap to disk, records it through track, then lets
 * evictOldest trim the map while the entry count or byte total is over its limit. get reads from
 * the recorded path, or adopts a file already on disk under the computed name. put and get both
 * lock on the synchronized map, which also guards the two counters.
 */
package com.baidu.request.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 磁盘缓存方案
 * 以文件的形式保存Bitmap至本地、获取；同时在内存中维护一份LRU Key-PATH Map
 * 当数据量达到一定程度时，采用LRU策略移除旧数据
 */
public class DiskCache {
    private final int maxEntries = 682;
    /**
     * Built access-ordered in the constructor, so every get or put moves an entry to the end and
     * iteration starts at the entry used longest ago.
     */
    private final Map<String, String> lruMap;
    // 文件根目录
    private final File directory;
    // 缓存总字节数
    private int totalBytes = 0;
    // 缓存数据条目
    private int entryCount = 0;
    // 2M
    private long maxBytes = 2097152;
    /**
     * PNG is lossless and Bitmap.compress ignores the quality value for it, so quality only
     * matters if the format is changed.
     */
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private int quality = 70;

    private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith("cache_");
        }
    };

    /**
     * The maxSize given to create replaces the 2 MB field default here.
     */
    private DiskCache(File directory, long initialCapacity) {
        this.lruMap = Collections.synchronizedMap(
                new LinkedHashMap<String, String>(32, 0.75f, true));
        this.directory = directory;
        this.maxBytes = initialCapacity;
    }

    /**
     * Returns null when the path is not a writable directory or its usable space is not larger
     * than maxSize, so callers must handle a missing cache; mkdir creates only the last path
     * element.
     */
    public static DiskCache create(Context context, File directory, long maxSize) {
        if (!directory.exists()) {
            directory.mkdir();
        }

        return directory.isDirectory()
                && directory.canWrite()
                && directory.getUsableSpace() > maxSize
                ? new DiskCache(directory, maxSize) : null;
    }

    /**
     * 设置图片数据
     *
     * @param key    磁盘写入文件名
     * @param bitmap 图片数据
     */
    public void put(String key, Bitmap bitmap) {
        synchronized (lruMap) {
            // A key that is already tracked is skipped, so a second put keeps the first file; a
            // failed or false write leaves the map and counters unchanged.
            if (lruMap.get(key) == null) {
                try {
                    String file = getFilePath(directory, key);
                    if (writeBitmap(bitmap, file)) {
                        track(key, file);
                        evictOldest();
                    }
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 设置 Map 记录
     */
    private void track(String key, String file) {
        lruMap.put(key, file);
        entryCount = lruMap.size();
        totalBytes += new File(file).length();
    }

    /**
     * 循环逐出旧数据，以保证内存占用合理；每次最多逐出 4 条
     */
    private void evictOldest() {
        // At most four entries go per call, so one put can leave the cache over its limits: six
        // entries over maxEntries need two puts to clear.
        for (int counter = 0; counter < 4; counter++) {
            if (entryCount > maxEntries || totalBytes > maxBytes) {
                Map.Entry<String, String> eldest = lruMap.entrySet().iterator().next();
                File eldestFile = new File(eldest.getValue());
                // The length is read before delete, since a deleted file reports length 0 and
                // totalBytes would not go down.
                long fileLength = eldestFile.length();

                lruMap.remove(eldest.getKey());
                eldestFile.delete();

                entryCount = lruMap.size();
                totalBytes -= fileLength;
            } else {
                return;
            }
        }
    }

    /**
     * 通过KEY得到对应的数据
     */
    public Bitmap get(String key) {
        Bitmap bitmap = null;
        synchronized (lruMap) {
            String file = lruMap.get(key);
            if (file != null) {
                bitmap = BitmapFactory.decodeFile(file);
            } else {
                // On a map miss, a file with the computed name that is already on disk, for
                // example from an earlier instance, is adopted into the map and counters; this
                // path runs no eviction.
                String existingFile = getFilePath(directory, key);
                if (new File(existingFile).exists()) {
                    track(key, existingFile);
                    bitmap = BitmapFactory.decodeFile(existingFile);
                }
            }
        }
        return bitmap;
    }

    public static String getFilePath(File directory, String key) {
        String path = null;
        try {
            // The key has '*' stripped and is URL-encoded, so "a/b*c" becomes the file
            // "cache_a%2Fbc" in the directory; this prefix is the one cacheFileFilter matches.
            path = directory.getAbsolutePath() + File.separator + "cache_" + URLEncoder.encode
                    (key.replace("*", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return path;
    }

    /**
     * 将Bitmap保存至本地
     */
    private boolean writeBitmap(Bitmap bitmap, String file) throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            // Writes through an 8 KB buffer; the finally block closes the stream even when
            // compress throws.
            out = new BufferedOutputStream(new FileOutputStream(file), 8192);
            return bitmap.compress(compressFormat, quality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }

    }

}
