package com.baidu.panocam.app.activity.login;

import android.app.Activity;

import com.baidu.sapi2.SapiWebView;

/**
 * Common set-up of the sign-in web view used by the login and WeChat screens.
 */
public class WebViewConfigurator {

    public static void configure(final Activity activity, SapiWebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setOnFinishCallback(new SapiWebView.OnFinishCallback() {
            @Override
            public void onFinish() {
                activity.finish();
            }
        });
    }
}
