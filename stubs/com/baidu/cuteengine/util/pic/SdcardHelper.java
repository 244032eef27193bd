// Stand-in for the engine's picture folders: makes the named cache folder.
package com.baidu.cuteengine.util.pic;

import java.io.File;

public class SdcardHelper {

    public static void addFolderPath(String key, String path, int max) {
        new File(path).mkdirs();
    }
}
