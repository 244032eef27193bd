package com.baidu.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Picks the storage root for the app folder (external when mounted, else internal) and keeps the
 * choice in the given preferences file so the root stays the same from run to run.
 */
public class StorageHelper {
    private static final String KEY_ROOT = "storage_root";
    private final Context context;
    private final SharedPreferences prefs;

    public StorageHelper(Context context, String appFolder, String prefName) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public Storage getStorage() {
        String root = prefs.getString(KEY_ROOT, null);
        if (root == null || !new File(root).canWrite()) {
            File dir = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                dir = context.getExternalFilesDir(null);
            }
            if (dir == null || !(dir.exists() || dir.mkdirs())) {
                dir = context.getFilesDir();
            }
            root = dir.getAbsolutePath();
            prefs.edit().putString(KEY_ROOT, root).commit();
        }
        return new Storage(root);
    }

    /** One storage root. */
    public static class Storage {
        private final String path;

        public Storage(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public long getAvailableSpace() {
            return new StatFs(path).getAvailableBytes();
        }
    }
}
