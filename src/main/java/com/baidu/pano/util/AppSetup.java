package com.baidu.pano.util;

import android.content.Context;

import com.baidu.lib.imageloader.ImageLoader;
import com.baidu.panocam.middleframe.AppInitializer;
import com.baidu.panocam.middleframe.location.LocationHelper;
import com.baidu.panocam.middleframe.util.StorageManager;

/**
 * Sets up what the screens use from the start: the image loader's caches, the location client,
 * and the camera probe, run once in the background, that writes the camera values StartActivity
 * waits for.
 */
public class AppSetup {

    public static void init(Context context) {
        ImageLoader.getInstance().init(context, StorageManager.getInstance().getCacheDir());
        LocationHelper.getInstance().init(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppInitializer.probeCamera();
            }
        }).start();
    }
}
