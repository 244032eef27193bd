/*
 * Loads the native stitching library when the class loads, then in onCreate records itself as the
 * static context and initializes storage, the stitched-output directory and several app services
 * before running the startup tasks.
 */
package com.baidu.panocam;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.pano.core.CoreManager;
import com.baidu.pano.util.AppSetup;
import com.baidu.pano.util.StartupTasks;
import com.baidu.panocam.middleframe.util.StorageManager;

import java.io.File;

public class PanoApplication extends Application {
    static {
        System.loadLibrary("opencv_stitching");
    }

    private static Context context;
    private static final String TAG = PanoApplication.class.getSimpleName();
    private static Handler handler = null;
    private static PanoApplication instance = null;

    public PanoApplication() {
        super();
        // Handler() binds to the looper of the thread that constructs the application.
        if (handler == null) {
            handler = new Handler();
        }
    }

    public void onCreate() {
        super.onCreate();
        context = this;
        instance = this;
        StorageManager.getInstance().init(this, false);
        // Must follow the StorageManager init, since it asks that manager for the stitched
        // directory path, which mkdirs then creates along with any missing parents.
        initStitchDir();
        CoreManager.getInstance().init(this);
        UpdateChecker crashHandler = UpdateChecker.getInstance();
        crashHandler.init(this);
        FrontiaApplication.initFrontiaApplication(getApplicationContext());
        AppSetup.init(this);
        StartupTasks.run();
    }

    private void initStitchDir() {
        String stitchdir = StorageManager.getInstance().getStitchedDir();
        File stitchFile = new File(stitchdir);
        if (!stitchFile.exists()) {
            stitchFile.mkdirs();
        }
    }

    public static Context getContext() {
        return context;
    }
}
