// Stand-in for the Baidu push SDK's message receiver: turns the stand-in's bind, notification-click, notification-arrival and pass-through message broadcasts (action RECEIVE, extra "method") into the SDK callbacks.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Unlike the Baidu push SDK, whose receiver also reports unbind and tag results, this stub's
 * onReceive only dispatches the four kinds of broadcast it checks for, so the unbind and tag
 * callbacks are never called.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String method = intent.getStringExtra("method");
        int errorCode = intent.getIntExtra("error_code", 0);
        String requestId = intent.getStringExtra("request_id");
        if ("bind".equals(method)) {
            a(context, errorCode, intent.getStringExtra("app_id"), intent.getStringExtra("user_id"),
                    intent.getStringExtra("channel_id"), requestId);
        } else if ("notification_clicked".equals(method)) {
            a(context, intent.getStringExtra("title"), intent.getStringExtra("description"),
                    intent.getStringExtra("custom_content"));
        } else if ("notification_arrived".equals(method)) {
            b(context, intent.getStringExtra("title"), intent.getStringExtra("description"),
                    intent.getStringExtra("custom_content"));
        } else if ("message".equals(method)) {
            a(context, intent.getStringExtra("message"), intent.getStringExtra("custom_content"));
        }
    }

    /** bind result */
    public abstract void a(Context context, int errorCode, String appid, String userId, String channelId, String requestId);

    /** unbind result */
    public abstract void a(Context context, int errorCode, String requestId);

    /** notification clicked */
    public abstract void a(Context context, String title, String description, String customContentString);

    /** pass-through message */
    public abstract void a(Context context, String message, String customContentString);

    /** notification arrived */
    public abstract void b(Context context, String title, String description, String customContentString);

    /** set tags result */
    public abstract void a(Context context, int errorCode, List<String> sucessTags, List<String> failTags, String requestId);

    /** delete tags result */
    public abstract void b(Context context, int errorCode, List<String> sucessTags, List<String> failTags, String requestId);

    /** list tags result */
    public abstract void a(Context context, int errorCode, List<String> tags, String requestId);
}
