/*
 * Runs WeChat sign-in and handles WeChat's callbacks for the app. It hosts a SapiWebView that
 * starts the WeChat SSO login and feeds WeChat's auth code back into it through onResp. A
 * launching intent can ask it to start that login and can name a screen in this app to reopen on
 * failure; that component is kept in a static field shared by all instances. finish() is
 * overridden so a login stays open until a callback calls finishActivity(), while a return from a
 * share closes at once.
 */
package com.baidu.panocam.wxapi;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.baidu.util.Logger;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.login.WebViewConfigurator;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiWebView;
import com.baidu.sapi2.shell.listener.AuthorizationListener;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends WechatHandlerActivity implements IWXAPIEventHandler {

	/**
	 * Set or cleared each time onCreate starts a login. Being static, it is still there when a
	 * later instance handles WeChat's response.
	 */
	private static ComponentName loginComponent;

	private IWXAPI wxApi;

	private SapiWebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_sapi_webview);
		webView = (SapiWebView) findViewById(R.id.sapi_webview);
		wxApi = WXAPIFactory.createWXAPI(this, SapiAccountManager.getInstance()
				.getSapiConfiguration().wxAppID, false);
		// Hands the launching intent to the WeChat handler, so a callback that started this screen
		// reaches onReq/onResp below.
		wxApi.handleIntent(getIntent(), this);
		WebViewConfigurator.configure(this, webView);
		// Every web-view callback below ends with finishActivity() rather than finish(), because
		// the overridden finish() leaves the screen open when the intent looks like a login.
		webView.setOnBackCallback(new SapiWebView.OnBackCallback() {

			@Override
			public void onBack() {
				Logger.log("xyz", "OnBackCallback");
				finishActivity();
			}
		});
		webView.setOnFinishCallback(new SapiWebView.OnFinishCallback() {

			@Override
			public void onFinish() {
				Logger.log("xyz", "OnFinishCallback");
				finishActivity();
			}
		});
		webView.setWeixinHandler(new SapiWebView.WeixinHandler() {

			@Override
			public void handleNotInstall() {
				Logger.log("xyz", "handleNotInstall");
				Toast.makeText(WXEntryActivity.this, "微信未安装", Toast.LENGTH_LONG)
						.show();
				finishActivity();
			}

			@Override
			public void handleServerError(String rawRespText) {
				Logger.log("xyz", "handleServerError");
				Toast.makeText(WXEntryActivity.this, "服务错误", Toast.LENGTH_LONG)
						.show();
				finishActivity();
			}
		});

		webView.setAuthorizationListener(new AuthorizationListener() {

			@Override
			public void onSuccess() {
				Logger.log("xyz", "onSuccess");
				finishActivity();
			}

			@Override
			public void onFailed(int errorNo, String errorMsg) {
				Logger.log("xyz", "onFailed");
				Toast.makeText(WXEntryActivity.this,
						String.format("登录失败(%d:%s)", errorNo, errorMsg),
						Toast.LENGTH_SHORT).show();
				// Reopens the recorded login screen so the user can retry. When no component was
				// given, the screen just closes.
				if (loginComponent != null) {
					Intent intent = new Intent();
					intent.setComponent(loginComponent);
					startActivity(intent);
				}
				finishActivity();
			}
		});
		if (getIntent().getBooleanExtra("extra_load_weixin", false)) {
			// 发送授权
			ComponentName component = (ComponentName) getIntent()
					.getParcelableExtra("extra_login_component");
			// Only a component in this app's own package is kept. An absent or foreign one clears
			// any earlier value, so a stale screen is never reopened.
			if (component != null
					&& getPackageName().equals(component.getPackageName())) {
				loginComponent = component;
			} else {
				loginComponent = null;
			}
			// The result comes back later through onResp once WeChat returns.
			webView.loadWeixinSSOLogin();
		}
	}

	@Override
	protected void onResume() {
		// 通知登录页面关闭
		sendBroadcast(new Intent().setAction("login_activity_finish"));
		super.onResume();
	}

	/**
	 * 标记是否来自于登录授权
	 */
	private boolean isFromLogin() {
		// A missing intent or missing extras count as not from login. Any command other than a share's
		// return (2), including an absent one read as 0, counts as login.
		boolean isFromLogin = false;
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int command = bundle.getInt("_wxapi_command_type", 0);
				switch (command) {
				case ConstantsAPI.COMMAND_SENDAUTH:
					isFromLogin = true;
					break;
				case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
					// 来自于分享出去后，回app
					break;
				default:
					isFromLogin = true;
					break;
				}
			}
		}
		return isFromLogin;
	}

	@Override
	public void finish() {
		// For example, after a share's return (command 2) this closes at once. Launched for
		// sign-in, the call is ignored and only finishActivity() closes the screen.
		if (isFromLogin()) {
			// 来自于登录授权
			Logger.log("xyz", "来自微信登录，不直接销毁activity，等待登录逻辑结束再处理");
		} else {
			// 来自于微信分享出去后，跳回app的流程
			Logger.log("xyz", "来自微信分享，直接销毁activity");
			finishActivity();
		}

	}

	public void finishActivity() {
		// Skips the override above and closes the screen unconditionally.
		super.finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Swaps in the new intent so that isFromLogin() reads this callback's extras rather than
		// those of the first launch.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Any request from WeChat closes the screen right away.
		finishActivity();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Responses other than to a sign-in (auth) request are ignored, and the screen stays open.
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			// When errCode is 0, the code and state go to the web view to complete login. Otherwise
			// the user returns to the recorded login screen, if any.
			if (resp.errCode == 0) {
				// The cast relies on the type check above.
				String state = ((SendAuth.Resp) resp).state;
				String code = ((SendAuth.Resp) resp).code;
				// No finishActivity here, so the screen stays open while the web view completes
				// login.
				webView.weixinSSOLogin(code, state);
			} else {
				if (loginComponent != null) {
					Intent intent = new Intent();
					intent.setComponent(loginComponent);
					startActivity(intent);
				}
				finishActivity();
			}
		}

	}

	@Override
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
		Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(
				getPackageName());
		startActivity(iLaunchMyself);
	}

	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
		// Only app-extend messages show their extension info. Null or other messages are ignored.
		if (msg != null && msg.mediaObject != null
				&& (msg.mediaObject instanceof WXAppExtendObject)) {
			WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
			Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
		}
	}
}
