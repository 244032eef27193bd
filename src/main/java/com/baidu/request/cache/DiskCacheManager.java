/*
 * A singleton that hashes each key with MD5 and passes it to one 20 MB DiskCache placed in the
 * StorageManager temporary directory. The constructor builds the cache under the lock, clears
 * initializing and wakes any waiters; get waits on the same lock until that flag is false. When
 * the directory can't be made or DiskCache.create rejects it, diskCache stays null, put does
 * nothing and get returns null.
 */
package com.baidu.request.cache;

import android.graphics.Bitmap;

import com.baidu.panocam.middleframe.util.StorageManager;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 磁盘缓存管理类，对DiskCache的封装
 */
public class DiskCacheManager {
    // 管理类单例
    private static DiskCacheManager instance;
    // 磁盘缓存类
    private DiskCache diskCache;
    // 初始化状态量
    private boolean initializing = true;
    // 锁对象
    private final Object lock = new Object();

    private DiskCacheManager() {
        synchronized (lock) {
            String cacheDirPath = getCacheDirPath();
            // DiskCache.create never reads its context argument, so null is passed.
            diskCache = cacheDirPath == null ? null : DiskCache.create(null, new File(cacheDirPath),
                    20 * 1024 * 1024);
            initializing = false;
            lock.notifyAll();
        }
    }

    public static synchronized DiskCacheManager getInstance() {
        if (instance == null) {
            instance = new DiskCacheManager();
        }

        return instance;
    }

    /**
     * 添加 bitmap 到缓存
     *
     * @param key    键值
     * @param bitmap 图像数据
     */
    public void put(final String key, final Bitmap bitmap) {
        synchronized (lock) {
            String urlAfterDecode = hashKey(key);
            if (diskCache != null) {
                // Calling get first also adopts a file that is already on disk under the hashed
                // name, so put never rewrites an existing file.
                if (diskCache.get(urlAfterDecode) == null) {
                    diskCache.put(urlAfterDecode, bitmap);
                }
            }
        }
    }

    /**
     * 获取指定key的bitmap
     */
    public Bitmap get(final String key) {
        synchronized (lock) {
            // wait releases the lock until notifyAll; an interrupt is swallowed and the loop
            // checks the flag again.
            while (initializing) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            // May still be null in some
            // corrupt scenario.
            Bitmap result = null;

            if (diskCache != null && key != null) {
                String urlAfterDecode = hashKey(key);
                result = diskCache.get(urlAfterDecode);
            }
            return result;
        }
    }

    /**
     * 将传入的字符串，进行MD5转换成32位字符串
     */
    protected String hashKey(String key) {
        if (key == null) {
            return null;
        }
        String str = "";
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digestByteRows = messageDigest.digest(key.getBytes());
            for (int i = 0; i < digestByteRows.length; i++) {
                // Each byte becomes two hex digits with a leading zero kept: 0x0A is ORed to
                // 0xFFFFFF0A, which prints as "ffffff0a", and substring(6) leaves "0a"; 16 bytes
                // give 32 characters.
                str += Integer.toHexString(0xFF & digestByteRows[i] | 0xFFFFFF00).substring(6);
            }
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the last '/'-separated segment is the key, so "a/b/c.png" becomes
            // "c.png".
            final String[] strings = key.split("/");
            if (strings != null && strings.length > 0) {
                str = strings[strings.length - 1];
            }
        }
        return str;
    }

    protected String getCacheDirPath() {
        String path = StorageManager.getInstance().getTmpDir();
        File file = new File(path);
        if (!file.exists()) {
            // If the directory can't be created, a null path makes the constructor leave diskCache
            // null.
            boolean mkdirs = file.mkdirs();
            if (!mkdirs) {
                path = null;
            }
        }
        return path;
    }
}
