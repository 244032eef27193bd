// Stand-in for the Weibo SDK: the app's credentials for sign-in (there is no Weibo service to present them to).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
