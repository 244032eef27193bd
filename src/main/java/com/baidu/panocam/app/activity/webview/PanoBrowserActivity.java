/*
 * In-app browser around PanoCustomWebView that loads the "url" extra, syncs the login cookie, and
 * intercepts certain URLs before the web view loads them. The web view's listener sends each
 * navigation to handleUrl and each title change to updateTitle. Subclasses can override both or
 * turn titles off, and onMapClicked is an empty hook for the top-bar button. A login URL from the
 * page either loads its redirect at once or opens LoginActivity, and onResume loads the redirect
 * if login then succeeded.
 */
package com.baidu.panocam.app.activity.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.util.Logger;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.login.LoginActivity;
import com.baidu.panocam.app.activity.webview.image.UrlUtils;
import com.baidu.panocam.middleframe.api.UrlConfig;

public class PanoBrowserActivity extends BaseActivity {

	private static final String TAG = PanoBrowserActivity.class.getSimpleName();

	private TextView titleView;
	private View backView;
	private ImageView mapButton;
	private PanoCustomWebView webView;
	private boolean titleUpdatesEnabled = true;
	private String loginRedirectUrl = null;
	private boolean pendingLogin = false;

	PanoCustomWebView.WebViewListener webViewListener = new PanoCustomWebView.WebViewListener() {

		@Override
		public boolean handleUrl(WebView view, String url) {
			return PanoBrowserActivity.this.handleUrl(view, url);
		}

		@Override
		public void updateTitle(String title) {
			// Once a subclass calls disableTitleUpdates, page titles are dropped and the
			// subclass's own title stays.
			if (titleUpdatesEnabled) {
				PanoBrowserActivity.this.updateTitle(title);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.iv_topbar_right_map:
					onMapClicked();
					break;
				case R.id.tv_topbar_left_back:
					// Back steps through the web history first and closes the screen only when
					// goBack returns false.
					if (!webView.goBack()) {
						finish();
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.layout_activity_browser);
		String mUrl = getIntent().getStringExtra("url");

		backView = findViewById(R.id.tv_topbar_left_back);
		mapButton = (ImageView) findViewById(R.id.iv_topbar_right_map);
		titleView = (TextView) findViewById(R.id.tv_topbar_middle_title);
		webView = (PanoCustomWebView) findViewById(R.id.browser_activity_webview);

		backView.setOnClickListener(clickListener);
		mapButton.setOnClickListener(clickListener);

		webView.init(this, webViewListener);
		if (!TextUtils.isEmpty(mUrl)) {
			loadUrl(mUrl);
		}
		syncCookies();
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	private void syncCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		// When logged in, only the BDUSS cookie for the configured root is set. When logged out,
		// every cookie in the app's CookieManager is cleared, not just that one.
		if (ProfileManager.getInstance().checkLogin()) {
			String bduss = ProfileManager.getInstance().getBduss();
			cookieManager.setCookie(UrlConfig.getInstance().getRoot(), "BDUSS=" + bduss);
		} else {
			cookieManager.removeAllCookie();
		}
	}

	public boolean handleUrl(WebView view, String url) {
		// Returns true when the URL was handled here. Only the final else returns false and lets
		// normal loading continue.
		boolean result = true;
		Logger.log(TAG, " overrideUrlLoading==" + url);
		// Links starting with j.map.baidu are replaced in the same view by one fixed street-view
		// page.
		if (url.startsWith("http://j.map.baidu")) {
			Logger.log(TAG, "");
			String panoUrl = "http://map.baidu" +
					".com/mobile/webapp/index/streetview/pid=0800630000140819144430666UZ";
			view.loadUrl(panoUrl);
		} else if (url.startsWith("baidupanougc://uploadfile")) {
			Logger.log(TAG, "");
			// Upload links open in an external viewer only on releases 4.4.0 to 4.4.3. On other
			// releases nothing happens, yet the method still returns true.
			if (isKitKatVersion()) {
				Uri uri = Uri.parse("http://panorama.example/?qt=mupload");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		} else if (url.startsWith("baidupanougc://login")) {
			loginRedirectUrl = url.substring(url.indexOf("=") + 1);
			Logger.log(TAG, " realUrl = " + loginRedirectUrl);
			loginRedirectUrl = UrlUtils.decodeUrl(loginRedirectUrl);

			if (ProfileManager.getInstance().checkLogin()) {
				view.loadUrl(loginRedirectUrl);
			} else {
				Logger.log(TAG, "");
				// pendingLogin makes onResume retry the redirect after returning from
				// LoginActivity.
				pendingLogin = true;
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
		} else {
			result = false;
		}
		return result;
	}

	public void disableTitleUpdates() {
		titleUpdatesEnabled = false;
	}

	public void updateTitle(String title) {
		titleView.setText(title);
	}

	public void showMapButton() {
		mapButton.setVisibility(View.VISIBLE);
	}

	public void onMapClicked() {
	}

	/**
	 * Matches only the exact release strings 4.4.0 to 4.4.3. For example, "4.4" or "4.4.4" give
	 * false.
	 */
	private boolean isKitKatVersion() {
		String phoneVersion = Build.VERSION.RELEASE;
		boolean isKitkat = false;
		if (phoneVersion.equals("4.4.0") || phoneVersion.equals("4.4.1") || phoneVersion.equals
				("4.4.2") || phoneVersion.equals("4.4.3")) {
			Logger.log("");
			isKitkat = true;
		}
		return isKitkat;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results reach the web view before the base class handles them.
		webView.handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onResume() {
		super.onResume();
		if (pendingLogin) {
			pendingLogin = false;
			// The redirect loads only if login actually succeeded. A cancelled login just clears
			// the flag.
			if (ProfileManager.getInstance().checkLogin()) {
				loadUrl(loginRedirectUrl);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.release();
	}


	public static final void startBrowser(Context context, String url) {
		Intent intent = new Intent();
		intent.setClass(context, PanoBrowserActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}
}
