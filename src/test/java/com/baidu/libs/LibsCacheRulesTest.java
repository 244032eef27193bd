package com.baidu.libs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.baidu.cache.disk.sizelimit.TotalSizeLimitedDiskCache;
import com.baidu.cache.memory.lru.LruMemoryCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LibsCacheRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void memoryCacheReloadUnderSameKeyStillEvicts() throws Exception {
        LruMemoryCache<Bitmap> cache = new LruMemoryCache<>(1000);
        // A recycled picture is loaded again under its key.
        cache.put("a_10x10", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)); // 400 bytes
        cache.put("a_10x10", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        Bitmap big = Bitmap.createBitmap(15, 15, Bitmap.Config.ARGB_8888); // 900 bytes
        Thread put = new Thread(() -> cache.put("big_15x15", big));
        put.setDaemon(true);
        put.start();
        put.join(3000);
        assertFalse("put never returned", put.isAlive());
        assertSame(big, cache.get("big_15x15"));
    }

    private static File write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void diskCacheEvictsOldestEvenAfterMisses() throws Exception {
        File dir = tmp.newFolder("cache");
        TotalSizeLimitedDiskCache cache = new TotalSizeLimitedDiskCache(dir, 1000);
        cache.getFile("http://127.0.0.1/never-downloaded.png");
        Thread.sleep(5);
        File a = cache.getFile("http://127.0.0.1/a.png");
        cache.put("http://127.0.0.1/a.png", write(a, 600));
        File b = cache.getFile("http://127.0.0.1/b.png");
        cache.put("http://127.0.0.1/b.png", write(b, 600));
        assertFalse(a.exists());
        assertTrue(b.exists());
    }

    @Test
    public void diskCacheKeepsEvictingAfterAFileVanished() throws Exception {
        File dir = tmp.newFolder("cache");
        TotalSizeLimitedDiskCache cache = new TotalSizeLimitedDiskCache(dir, 1000);
        File a = cache.getFile("http://127.0.0.1/a.png");
        cache.put("http://127.0.0.1/a.png", write(a, 600));
        // Another cache on the same directory deletes it.
        assertTrue(a.delete());
        File b = cache.getFile("http://127.0.0.1/b.png");
        cache.put("http://127.0.0.1/b.png", write(b, 600));
        File c = cache.getFile("http://127.0.0.1/c.png");
        cache.put("http://127.0.0.1/c.png", write(c, 600));
        assertFalse(b.exists());
        assertTrue(c.exists());
    }
}
