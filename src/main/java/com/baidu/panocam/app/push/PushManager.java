/*
 * Keeps the push registration state for the app and routes push callbacks to the server and to
 * screens. initPush hands the configured API key to the push service. A successful bind stores the
 * channel id and starts RetryTimer, which calls loginPush several times. loginPush registers that
 * channel id with the server under the user's bduss and sets bound once the server answers with
 * errno 0. logoutPush unregisters and clears bound. A notification click parses the custom content
 * JSON to open either the browser page or the message center, and an arrival posts a TagHolder
 * event. The fields channelId and bound are shared by these callbacks and the listener callbacks.
 */
package com.baidu.panocam.app.push;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.android.pushservice.c_2;
import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.msgcenter.MsgCenterActivity;
import com.baidu.panocam.app.activity.webview.PanoBrowserActivity;
import com.baidu.panocam.app.event.TagHolder;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {
    /**
     * Created lazily on the first getInstance call and then reused, so every receiver callback
     * works on the same channelId and bound.
     */
    private static PushManager instance;
    private static final String logTag = PushManager.class.getSimpleName();
    /**
     * Stays null until a bind succeeds. Until then loginPush returns early and logoutPush skips
     * its request.
     */
    private String channelId;
    /**
     * Set true only by a successful login response and false only by a successful logout response.
     * It is what stops repeated login requests from the retry timer.
     */
    boolean bound = false;

    private PushManager() {
    }

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * 百度推送初始化
     */
    public void initPush(Activity mActivity) {
        Logger.log(logTag, " initPush into");
        // The key is read from app config under the name baidu_push_api_key, and any exception
        // from starting the service is printed instead of thrown.
        String apiKey = AppUtils.getConfigValue(mActivity, "baidu_push_api_key");
        try {
            c_2.a(mActivity, 0, apiKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log(logTag, " initPush out");
    }

    public void onBind(Context context, int errorCode, String appid, String userId, String channel_id, String requestId) {
        Logger.log(logTag, "onBind:onBind errorCode=" + errorCode + " channelId="
                + channel_id);

        if (errorCode == 0) {
            Logger.log(logTag, "推送绑定成功");
            channelId = channel_id;

            // The login check runs inside the retried runnable rather than once. A user who is not
            // yet logged in at bind time can still be registered by a later tick.
            Runnable checkLoginRunnable = new Runnable() {
                @Override
                public void run() {
                    if (ProfileManager.getInstance()
                            .checkLogin() && !TextUtils.isEmpty(
                            ProfileManager.getInstance().getBduss())) {
                        loginPush();
                    } else {
                        Logger.log(logTag, " 没有登录或者bduss为空，直接跳过");
                    }
                }
            };

            // With the default retryCount of 3, the check runs about every 2 seconds over 6
            // seconds and once more at finish.
            RetryTimer.create().runWithRetry(checkLoginRunnable);
        } else {
            Logger.log(logTag, "绑定百度推送失败");
        }
    }

    public void loginPush() {
        // The field is read once into a final local, so the empty check and the request both use
        // the same channel id.
        final String tmp = channelId;
        // Retry ticks after a successful login hit this early return, and so does a call made
        // before any bind has stored a channel id.
        if (bound || TextUtils.isEmpty(tmp)) {
            Logger.log(logTag, "已经login成功或者channelid为空，直接返回");
            return;
        }
        ResponseListener<JSONObject> responseListener =
                new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.log(logTag,"onResponse  :" + response.toString());
                try {
                    // optInt yields 0 when errno is absent or not numeric, so such a response is
                    // also treated as success.
                    int code = response.optInt("errno");
                    if (code == 0) {
                        Logger.log(logTag,"loginPush 成功");
                        bound = true;
                    } else {
                        Logger.log(logTag,"loginPush 失败");
                    }
                } catch (Exception e1) {
                    Logger.log(logTag," 绑定推送到服务器出现异常");
                }
            }

            @Override
            public void onError(String msg) {
                Logger.log(logTag," onError :" + msg);
            }
        };
        PaiApi.getInstance().login(ProfileManager.getInstance()
                .getBduss(), tmp, responseListener);
    }

    public void logoutPush() {
        // Both a logged-in user and a stored channel id are required; otherwise no request is sent
        // and bound is left unchanged.
        if (!ProfileManager.getInstance()
                .checkLogin() || TextUtils.isEmpty(channelId)) {
            Logger.log(logTag, "channelId为空或者没有登录，不做退出推送的操作请求");
        } else {
            ResponseListener<JSONObject> responseListener = new ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.log("logoutPush  :" + response.toString());
                    try {
                        int code = response.optInt("errno");
                        if (code == 0) {
                            Logger.log(logTag, "logoutPush 成功");
                            // Clearing the flag lets a later loginPush register the channel id
                            // again.
                            bound = false;
                        } else {
                            Logger.log(logTag, "logoutPush 失败");
                        }
                    } catch (Exception e1) {
                        Logger.log(logTag, " 解绑推送服务器出现异常");
                    }
                }

                @Override
                public void onError(String msg) {
                    Logger.log("logoutPush onError :" + msg);
                }
            };
            PaiApi.getInstance().logout(ProfileManager.getInstance()
                            .getBduss(),
                    channelId, responseListener);
        }
    }

    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode + " requestId = " + requestId;
        Logger.log(responseString);
    }

    public void onNotificationArrived(Context context, String title, String description, String customContentString) {
        // The title, description and custom content are not used; subscribers get only a new
        // TagHolder.
        EventBus.getDefault().post(new TagHolder());
    }

    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        String notifyString = "通知点击 title=\"" + title + "\" description=\"" + description + "\" customContent="
                + customContentString;
        Logger.log(logTag, notifyString);
        handleCustomContent(context, customContentString);
    }

    /**
     * 根据自定义内容中的is_opmsg打开运营页面或消息中心
     * @param customContentString 自定义内容
     */
    private void handleCustomContent(Context mContext,String customContentString) {
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                // A missing or non-numeric is_opmsg reads as 0. Such content opens the message
                // center, while a value such as 2 matches neither branch and opens nothing.
                int type = customJson.optInt("is_opmsg");
                Logger.log(logTag,"获取到的type" + type);
                if (type == 1) {
                    Logger.log(logTag,"去运营页面");
                    openOperationPage(mContext,customJson);
                } else if (type == 0) {
                    Logger.log(logTag, "去消息中心");
                    openMsgCenter(mContext);
                }

            } catch (JSONException e1) {
                Logger.log(logTag,"推送string转json出错");
                e1.printStackTrace();
            }
        }
    }

    /**
     * 打开远程URL
     */
    private void openOperationPage(Context mContext,JSONObject customJson) {
        String mUrl;
        try {
            // getString throws when event_url is absent, so content like {"is_opmsg":1} with no
            // URL is logged and nothing is opened.
            mUrl = customJson.getString("event_url");
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.log("获取url失败");
            return;
        }
        openBrowser(mContext,mUrl);
    }

    /**
     * 在浏览器页面中打开url
     */
    private void openBrowser(Context context,String url) {
        Intent fullScreen_intent = new Intent(context, PanoBrowserActivity.class);
        // The context can come from a receiver rather than an Activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
        fullScreen_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fullScreen_intent.putExtra("url", url);
        context.startActivity(fullScreen_intent);
    }


    /**
     * 打开消息中心
     */
    private void openMsgCenter(Context context) {
        Logger.log(logTag, " show into");
        Intent fullScreen_intent = new Intent(context, MsgCenterActivity.class);
        // The new-task flag is needed for the same non-Activity context reason as in openBrowser.
        fullScreen_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(fullScreen_intent);
        Logger.log(logTag, " show out");
    }

}
