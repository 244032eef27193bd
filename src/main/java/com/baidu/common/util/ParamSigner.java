/*
 * Gathers the device and package values sent with requests, all through the application context
 * from PanoApplication. Package data is read fresh on each call, and a failed lookup gives an
 * empty version name or version code 0. The cuid is computed once per process and cached, and
 * getSignature builds on it. Several methods are plain aliases of others.
 */
package com.baidu.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.baidu.panocam.PanoApplication;
import com.baidu.panocam.middleframe.jni.JNITools;

/**
 * The device and app values that go with each request (version, os, cuid, screen).
 */
public final class ParamSigner {
    private static String cuid;

    private static Context context() {
        return PanoApplication.getContext();
    }

    private static PackageInfo packageInfo() {
        // Any exception, such as the package lookup failing, is swallowed and treated as no
        // package info.
        try {
            Context ctx = context();
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private static DisplayMetrics metrics() {
        // Metrics are fetched on each call rather than cached.
        return context().getResources().getDisplayMetrics();
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getVersion() {
        return getVersionName();
    }

    public static String getAppVersion() {
        return getVersionName();
    }

    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getOs() {
        return "android";
    }

    /** Identifies this install: the MD5 of the device's Android id and model. */
    public static synchronized String getCuid() {
        // This is a synchronized lazy init: the first call hashes, and later calls return the same
        // uppercase hex string.
        if (cuid == null) {
            String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
            cuid = Md5Util.toMd5((id + Build.MODEL).getBytes(), true);
        }
        return cuid;
    }

    public static String getPn() {
        return context().getPackageName();
    }

    public static int getDpi() {
        return metrics().densityDpi;
    }

    public static int getDensityDpi() {
        return getDpi();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int screenWidth() {
        return getScreenWidth();
    }

    public static int screenHeight() {
        return getScreenHeight();
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /** MD5 of the cuid and the app's sign key. */
    public static String getSignature() {
        // This uses lowercase hex of the cuid followed by the sign key, unlike the uppercase cuid
        // itself.
        return Md5Util.toMd5((getCuid() + JNITools.getsignkey()).getBytes(), false);
    }
}
