/*
 * Shows toasts from any thread, running on the main looper directly or posting there, and records
 * when the last one was requested. canShow compares elapsed realtime against that record with a
 * fixed 2000 ms window, whatever the toast's length.
 */
package com.baidu.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Shows toasts on the main thread. canShow() is false while the last toast is still up.
 */
public final class ToastUtil {
    private static final long SHORT_MS = 2000;
    private static long lastShown;

    /**
     * Before any toast, lastShown is 0, so canShow is true; after a show at time t it stays false
     * until t + 2000 ms has passed.
     */
    public static boolean canShow() {
        return SystemClock.elapsedRealtime() - lastShown > SHORT_MS;
    }

    public static void show(Context context, String text) {
        show(context, text, false);
    }

    public static void show(Context context, int resId) {
        if (context != null) {
            show(context, context.getString(resId), false);
        }
    }

    public static void show(final Context context, final String text, final boolean isLong) {
        if (context == null || text == null) {
            return;
        }
        // The time is stamped before the toast is posted, so canShow turns false at once, even
        // from a background thread.
        lastShown = SystemClock.elapsedRealtime();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text,
                        isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        };
        // On the main thread the toast shows synchronously; otherwise it appears later, once the
        // main looper runs the posted task.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    public static void showLong(Context context, String text) {
        show(context, text, true);
    }

    public static void showRes(Context context, int resId) {
        show(context, resId);
    }

    public static void showResource(Context context, int resId) {
        show(context, resId);
    }

    public static void showText(Context context, String text) {
        show(context, text);
    }

    public static void showTip(Context context, String text, boolean isLong) {
        show(context, text, isLong);
    }

    public static void showToast(Context context, String text, boolean isLong) {
        show(context, text, isLong);
    }
}
