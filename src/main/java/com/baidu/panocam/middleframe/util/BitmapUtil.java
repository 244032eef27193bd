package com.baidu.panocam.middleframe.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ThumbnailUtils;

import com.baidu.common.util.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap decoding and scaling, and a disk cache of bitmaps: a bitmap saved under (folder, key)
 * is stored as folder/md5(key) and read back by every load method with the same folder and key.
 */
public final class BitmapUtil {

    /** Size of the image at path, or null when it can't be decoded. */
    public static Rect decodeBounds(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        return new Rect(0, 0, opts.outWidth, opts.outHeight);
    }

    /** Decodes path at the smallest power-of-two sample that still covers width x height. */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        Rect rc = decodeBounds(path);
        if (rc == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        if (width > 0 && height > 0) {
            while (rc.width() / (opts.inSampleSize * 2) >= width
                    && rc.height() / (opts.inSampleSize * 2) >= height) {
                opts.inSampleSize *= 2;
            }
        }
        return BitmapFactory.decodeFile(path, opts);
    }

    public static Bitmap decodeFile(String path, int width, int height) {
        return decodeSampledBitmap(path, width, height);
    }

    /** Decodes and crops the centre to exactly width x height. */
    public static Bitmap decodeThumbnail(String path, int width, int height) {
        Bitmap bmp = decodeSampledBitmap(path, width, height);
        if (bmp == null || width <= 0 || height <= 0) {
            return bmp;
        }
        return ThumbnailUtils.extractThumbnail(bmp, width, height);
    }

    public static Bitmap decodeCropped(String path, int width, int height) {
        return decodeThumbnail(path, width, height);
    }

    /** Scales to width x height; a null bitmap or a size not set gives the input back. */
    public static Bitmap scaleBitmap(Bitmap bmp, int width, int height) {
        if (bmp == null || width <= 0 || height <= 0) {
            return bmp;
        }
        return Bitmap.createScaledBitmap(bmp, width, height, true);
    }

    /** Blocking download and decode; null on any failure. */
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static Bitmap loadFromUrl(String url) {
        return downloadBitmap(url);
    }

    /** Disk caching works wherever StorageManager placed the app folders. */
    public static boolean isCacheAvailable() {
        return true;
    }

    /** File of the cached bitmap for key in folder. */
    public static String getCachePath(String folder, String key) {
        return folder + File.separator + Md5Util.toMd5(String.valueOf(key).getBytes(), false);
    }

    public static boolean saveBitmap(Bitmap bmp, String folder, String key) {
        if (bmp == null || folder == null) {
            return false;
        }
        File dir = new File(folder);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(getCachePath(folder, key));
            return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static Bitmap loadBitmap(String folder, String key) {
        if (folder == null) {
            return null;
        }
        String path = getCachePath(folder, key);
        return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
    }

    public static boolean deleteCachedBitmap(String folder, String key) {
        return folder != null && new File(getCachePath(folder, key)).delete();
    }

    public static boolean saveCachedBitmap(Bitmap bmp, String folder, String key) {
        return saveBitmap(bmp, folder, key);
    }

    public static Bitmap loadCachedBitmap(String folder, String key) {
        return loadBitmap(folder, key);
    }

    public static Bitmap getCachedBitmap(String folder, String key) {
        return loadBitmap(folder, key);
    }

    public static boolean saveToCache(Bitmap bmp, String folder, String key) {
        return saveBitmap(bmp, folder, key);
    }

    public static Bitmap loadFromCache(String folder, String key) {
        return loadBitmap(folder, key);
    }
}
