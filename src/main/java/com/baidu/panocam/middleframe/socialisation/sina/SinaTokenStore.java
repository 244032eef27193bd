/*
 * Persists the Weibo OAuth token in a SharedPreferences file under four fixed keys so it can be
 * reused across runs. SinaShareActivity calls saveToken after a valid authorization and loadToken
 * before each share request.
 */
package com.baidu.panocam.middleframe.socialisation.sina;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class SinaTokenStore {

    /**
     * 保存 Token 对象到 SharedPreferences。
     *
     * @param context 应用程序上下文环境
     * @param token   Token 对象
     */
    public static void saveToken(Context context, Oauth2AccessToken token) {
        // If either the context or the token is null, nothing is saved and nothing is reported.
        if (context != null && token != null) {
            SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("sina_token_uid", token.getUid());
            editor.putString("sina_token_access_token", token.getToken());
            editor.putString("sina_token_refresh_token", token.getRefreshToken());
            editor.putLong("sina_token_expires_in", token.getExpiresTime());
            // commit writes synchronously, so the values are stored by the time this returns.
            editor.commit();
        }
    }

    /**
     * 从 SharedPreferences 读取 Token 信息。
     *
     * @param context 应用程序上下文环境
     * @return 返回 Token 对象
     */
    public static Oauth2AccessToken loadToken(Context context) {
        Oauth2AccessToken token = null;
        // Only a null context yields null; otherwise a token object is always returned, holding
        // empty strings and an expiry of 0 when nothing was saved.
        if (context == null) {
            token = null;
        } else {
            token = new Oauth2AccessToken();
            SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND);
            token.setUid(pref.getString("sina_token_uid", ""));
            token.setToken(pref.getString("sina_token_access_token", ""));
            token.setRefreshToken(pref.getString("sina_token_refresh_token", ""));
            token.setExpiresTime(pref.getLong("sina_token_expires_in", 0));
        }
        return token;
    }
}
