// Stand-in for the Baidu push SDK's entry point: there is no push service here, so starting work binds at once to a channel made for this install and reports it through the app's receiver.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.UUID;

public class c_2 {
    private static String channelId;

    /** startWork(context, loginType, apiKey) */
    public static void a(Context context, int loginType, String apiKey) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("method", "bind");
        if (TextUtils.isEmpty(apiKey)) {
            intent.putExtra("error_code", 1);
        } else {
            if (channelId == null) {
                channelId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            }
            intent.putExtra("error_code", 0);
            intent.putExtra("app_id", apiKey);
            intent.putExtra("user_id", context.getPackageName());
            intent.putExtra("channel_id", channelId);
        }
        intent.putExtra("request_id", UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }
}
