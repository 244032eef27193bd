package com.baidu.ufosdk.device;

import android.os.Build;

/**
 * The device description sent along with feedback events.
 */
public class DeviceInfo {
    public static String getInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
