// Stand-in for the Baidu mobile statistics SDK: page and event counts are only logged.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void onPageStart(Context context, String page) {
        Log.d(TAG, "page start " + page);
    }

    public static void onPageEnd(Context context, String page) {
        Log.d(TAG, "page end " + page);
    }

    public static void onEvent(Context context, String event, String label, int count) {
        Log.d(TAG, "event " + event + " " + label + " " + count);
    }
}
