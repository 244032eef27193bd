/*
 * Sends a named event to the mobile statistics service, always with the label pass and a count of
 * 1.
 */
package com.baidu.panocam.middleframe.util;

import android.content.Context;

import com.baidu.mobstat.StatService;

public class StatLogger {
    private static final String TAG = StatLogger.class.getSimpleName();

    public static final void logEvent(Context context, String bd_event) {
        StatService.onEvent(context, bd_event, "pass", 1);
    }
}
