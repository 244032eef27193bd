/*
 * Hosts the account SDK's sign-in web view and closes the screen on any of four signals: the web
 * view's back callback, the finish callback set by WebViewConfigurator, a successful
 * authorization, or the finish broadcast. A failed authorization keeps the screen open and shows
 * the error code and message in a toast.
 */
package com.baidu.panocam.app.activity.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.baidu.panocam.R;
import com.baidu.sapi2.SapiWebView;
import com.baidu.sapi2.shell.listener.AuthorizationListener;

/**
 * 登录页: the account SDK's sign-in page. It closes when a user has signed in, and when another
 * sign-in screen broadcasts "login_activity_finish".
 */
public class LoginActivity extends Activity {
    private SapiWebView webView;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sapi_webview);
        webView = (SapiWebView) findViewById(R.id.sapi_webview);
        WebViewConfigurator.configure(this, webView);
        webView.setOnBackCallback(new SapiWebView.OnBackCallback() {
            @Override
            public void onBack() {
                finish();
            }
        });
        webView.setAuthorizationListener(new AuthorizationListener() {
            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                Toast.makeText(LoginActivity.this, "登录失败(" + errorCode + ":" + errorMsg + ")",
                        Toast.LENGTH_SHORT).show();
            }
        });
        IntentFilter filter = new IntentFilter("login_activity_finish");
        // The flag constant exists from API 33, so older releases use the two-argument form; with
        // the flag, the receiver takes no broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
        // Loading starts only after every callback is set, so no page event finds a listener
        // missing.
        webView.loadLogin();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
