/*
 * Picks a cache directory: one under the app folder on external storage when it is mounted, or
 * else the context's internal cache directory.
 */
package com.baidu.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 获取缓存地址
 */
public final class AppCacheDirs {


    /**
     * 获取缓存路劲
     *
     * @param appFolder 文件夹
     * @param param     文件夹/.cache/param
     */
    public static File getDiskCacheDir(Context context, String appFolder, String param) {
        File appCacheDir = null;
       if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(appFolder).append(File.separator).append(".cache");
            // With appFolder "base" and param "img", the path is base/.cache/img.
            appCacheDir = new File(buffer.toString(), param);
        }

        // Falls back to the internal cache directory when external storage is not mounted or the
        // directory is missing and can't be created.
        if (appCacheDir == null || (!appCacheDir.exists() && !appCacheDir.mkdirs())) {
            appCacheDir = context.getCacheDir();
        }

        return appCacheDir;
    }
}
