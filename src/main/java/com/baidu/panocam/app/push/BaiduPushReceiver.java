/*
 * Receives callbacks overridden from PushMessageReceiver and either forwards them to the shared
 * PushManager or only logs them. The six-argument and three-argument int overloads, the
 * four-string a, and the four-string b all forward to PushManager. The three-string a and the
 * three tag-list overloads only build a log line, so they change no state.
 */
package com.baidu.panocam.app.push;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.baidu.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送的接收
 */
public class BaiduPushReceiver extends PushMessageReceiver {
    //bind返回结果处理
    @Override
    public void a(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        // Forwards to onBind, which stores the channel id only when errorCode is 0 and then starts
        // the retried server login.
        PushManager.getInstance().onBind(context, errorCode, appid, userId, channelId, requestId);
    }

    /**
     * Forwards to onUnbind, which only logs the error code and request id.
     */
    @Override
    public void a(Context context, int errorCode, String requestId) {
        //解绑定返回结果
        PushManager.getInstance().onUnbind(context, errorCode, requestId);
    }

    //确认被点击的通知
    @Override
    public void a(Context context, String title, String description, String customContentString) {
        // The custom content string is passed through untouched, because PushManager reads its
        // is_opmsg field to choose between the web page and the message center.
        PushManager.getInstance().onNotificationClicked(context, title, description, customContentString);
    }

    @Override
    public void a(Context context, String message, String customContentString) {
        // The message and custom content are concatenated as given, so a null argument shows up as
        // the text null in the log.
        String str = "透传消息 message=\"" + message + "\" customContentString=" + customContentString;
        Logger.log(str);

        // Parsing is attempted only for a non-empty string, and a malformed string is caught and
        // printed here rather than propagated to the caller.
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                if (!customJson.isNull("mykey")) {
                    customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void b(Context context, String title, String description, String customContentString) {
        // Forwards to onNotificationArrived, which ignores all three strings and only posts an
        // event.
        PushManager.getInstance().onNotificationArrived(context, title, description, customContentString);
    }

    @Override
    public void a(Context context, int errorCode, List<String> sucessTags, List<String> failTags,
            String requestId) {
        // Logs the success and failure lists as they stand, so an empty list prints as [] and a
        // null list as null.
        String responseString = "onSetTags errorCode=" + errorCode + " sucessTags=" + sucessTags
                + " failTags=" + failTags + " requestId=" + requestId;
        Logger.log(responseString);
    }

    @Override
    public void b(Context context, int errorCode, List<String> sucessTags, List<String> failTags,
            String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode + " sucessTags=" + sucessTags
                + " failTags=" + failTags + " requestId=" + requestId;
        Logger.log(responseString);
    }

    @Override
    public void a(Context context, int errorCode, List<String> tags, String requestId) {
        // Unlike the other tag callbacks, this line has no failure list; it logs only the code and
        // tags, and leaves the request id unused.
        String responseString = "onListTags errorCode=" + errorCode + " tags=" + tags;
        Logger.log(responseString);
    }
}
