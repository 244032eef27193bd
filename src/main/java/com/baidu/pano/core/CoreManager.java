package com.baidu.pano.core;

import android.content.Context;

import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.database.DatabaseManager;

/**
 * Starts the app's core services: the album database and the web API's request queue.
 */
public class CoreManager {
    private static final CoreManager instance = new CoreManager();

    public static CoreManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        DatabaseManager.getInstance().init(context);
        PaiApi.getInstance().init(context);
    }
}
