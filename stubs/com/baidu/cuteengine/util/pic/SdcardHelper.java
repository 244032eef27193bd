// Stand-in for the engine's picture folders: registers a named cache folder.
package com.baidu.cuteengine.util.pic;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SdcardHelper {
    private static final Map<String, String> folders = new HashMap<String, String>();

    public static void addFolderPath(String key, String path, int max) {
        new File(path).mkdirs();
        synchronized (folders) {
            folders.put(key, path);
        }
    }
}
