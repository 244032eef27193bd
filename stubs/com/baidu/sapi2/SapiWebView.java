// Stand-in for the Baidu account (SAPI) SDK's sign-in page: a plain WebView that signs someone in only when signIn is called on it.
package com.baidu.sapi2;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.baidu.sapi2.shell.listener.AuthorizationListener;

public class SapiWebView extends WebView {
    private AuthorizationListener authorizationListener;
    private WeixinHandler weixinHandler;

    public SapiWebView(Context context) {
        super(context);
    }

    public SapiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAuthorizationListener(AuthorizationListener listener) {
        this.authorizationListener = listener;
    }

    /** The empty page has no back or close control of its own, so these are never called back. */
    public void setOnBackCallback(OnBackCallback callback) {
    }

    public void setOnFinishCallback(OnFinishCallback callback) {
    }

    public void setWeixinHandler(WeixinHandler handler) {
        this.weixinHandler = handler;
    }

    /** Shows the (empty) sign-in page. */
    public void loadLogin() {
        loadData("<html><body></body></html>", "text/html", "utf-8");
    }

    /** There is no WeChat client here, so WeChat sign-in reports it as not installed. */
    public void loadWeixinSSOLogin() {
        if (weixinHandler != null) {
            weixinHandler.handleNotInstall();
        }
    }

    public void weixinSSOLogin(String code, String state) {
        if (authorizationListener != null) {
            authorizationListener.onFailed(-1, "weixin");
        }
    }

    /** What the sign-in page does when a user signs in: the account is stored and the listener told. */
    public void signIn(String bduss, String uid, String displayName, String portrait) {
        SapiAccountManager.getInstance().signIn(bduss, uid, displayName, portrait);
        if (authorizationListener != null) {
            authorizationListener.onSuccess();
        }
    }

    public interface OnBackCallback {
        void onBack();
    }

    public interface OnFinishCallback {
        void onFinish();
    }

    public interface WeixinHandler {
        void handleNotInstall();

        void handleServerError(String errorCode);
    }
}
