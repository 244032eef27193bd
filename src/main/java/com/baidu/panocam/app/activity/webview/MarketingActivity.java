package com.baidu.panocam.app.activity.webview;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.baidu.common.util.Md5Util;
import com.baidu.util.Logger;
import com.baidu.common.util.ParamSigner;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.event.TextHolder;
import com.baidu.panocam.app.event.TextInfo;
import com.baidu.panocam.app.presenter.ShareManager;
import com.baidu.panocam.app.view.ShareDialog;
import com.baidu.panocam.middleframe.jni.JNITools;
import com.baidu.panocam.middleframe.share.ShareHelper;
import com.baidu.panocam.middleframe.util.AppUtils;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingActivity extends PanoBrowserActivity {

	private ShareDialog promotionDialog = null;
	private ShareManager eventHelper;
	private boolean shareStarted;
	private String shareUrl;
	private boolean resumed;
	private int pendingResId;
	private boolean pendingShareResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eventHelper = new ShareManager(this);

		Intent intent = getIntent();
		if (null != intent) {
			shareUrl = intent.getStringExtra("weburl");
			boolean hasSymbol = false;
			if (shareUrl != null) {
				// Uses "&" when the URL already has a query, so the added parameters join it, and
				// "?" otherwise to start one.
				hasSymbol = shareUrl.indexOf("?") > -1;
			}
			if (hasSymbol) {
				shareUrl += "&";
			} else {
				shareUrl += "?";
			}

			// sign is the MD5 of the cuid concatenated with the key from JNITools, and the cuid
			// itself is also sent in plain form.
			shareUrl += "cuid=" + ParamSigner.getCuid()
					+ "&sign=" + Md5Util.toMd5((ParamSigner.getCuid() + JNITools.getsignkey()).getBytes(), false)
					+ "&channel=" + AppUtils.getChannel(this);
		}
		loadUrl(shareUrl);
		setupPage();
		ShareHelper.share("", 1, false);
	}

	private void setupPage() {
		// The title is fixed blank because page titles are ignored. The map button is reused as
		// the share trigger.
		disableTitleUpdates();
		updateTitle("");
		showMapButton();
	}

	@Override
	public void onMapClicked() {
		super.onMapClicked();
		// Marks the share as started from the button, so handleShareResult reports add_chance 0
		// instead of 1.
		shareStarted = true;
		loadUrl("javascript:window.openShareFunc();");
	}

	@Override
	public boolean handleUrl(WebView view, String url) {
		if (url.startsWith("panoapi://openSharePrompt")) {
			String str = "";
			try {
				// Everything after the first "?" is URL-decoded and given to ShareManager as
				// promotion info. Any exception on this path reports err_no -2 to the page, resets
				// shareStarted and skips the dialog.
				str = URLDecoder.decode(url.substring(url.indexOf("?") + 1), "UTF-8");
				Logger.log("str:" + str);
				eventHelper.setPromotionInfo(str);
				showPromotionDialog();
			} catch (Exception e) {
				JSONObject jo = buildResponse(-2, shareStarted ? 0 : 1);
				loadUrl("javascript:window.shareCallback(" + jo.toString() + ")");
				shareStarted = false;
				ToastUtil.show(this, "");
			}
			return true;
		} else {
			return super.handleUrl(view, url);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (pendingShareResult) {
			if (pendingResId != 0) {
				ToastUtil.show(MarketingActivity.this, pendingResId);
			}
			pendingShareResult = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	private void showPromotionDialog() {
		if (promotionDialog == null) {
			promotionDialog = new ShareDialog(this, ShareDialog.ShareType.PROMOTION);
		}
		promotionDialog.show();
	}

	public void onEventMainThread(TextHolder event) {
		promotionDialog.dismissWithAnimation();
		eventHelper.share(event.text, ShareManager.ShareType.UGC_EVENT);
	}

	@Override
	public void onEventMainThread(TextInfo event) {
		// Only events whose text equals ShareManager.TAG are handled here. Others go nowhere.
		if (event.text.contentEquals(ShareManager.TAG)) {
			handleShareEvent(event);
		}
	}

	private void handleShareEvent(TextInfo event) {
		// The size field selects the kind of share event, and only 1, a share result, is acted on.
		switch (event.size) {
			case 1:
				handleShareResult(event);
				break;
			default:
				break;
		}
	}

	private void handleShareResult(TextInfo event) {
		// For example, a share begun by onMapClicked that completes reports err_no 0 and
		// add_chance 0. The same share started by the page reports add_chance 1.
		int add_chance = shareStarted ? 0 : 1;
		JSONObject jo = buildResponse(event.count, add_chance);
		loadUrl("javascript:window.shareCallback(" + jo.toString() + ")");
		shareStarted = false;

		int result = 0;
		// count is the share status code. Values outside -4 to 0 leave result at 0, so no toast
		// follows.
		switch (event.count) {
			case -4: // QQ
				result = R.string.qq_client_inavailable;
				break;
			case -3:
				result = R.string.wechat_client_inavailable;
				break;
			case -2:
				result = R.string.share_failed;
				break;
			case -1:
				result = R.string.share_canceled;
				break;
			case 0:
				result = R.string.share_completed;
				break;
			default:
				break;
		}

		// When paused, or when result is 0, the id is stored for onResume. onResume skips a zero
		// id but still clears the flag.
		if (resumed && result != 0) {
			ToastUtil.show(MarketingActivity.this, result);
		} else {
			pendingResId = result;
			pendingShareResult = true;
		}
	}

	private JSONObject buildResponse(int err_no, int add_chance) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("err_no", err_no);
			jo.put("add_chance", add_chance);
			// In org.json, putting a null value removes the key, so "data" is absent from the JSON
			// sent to the page.
			jo.put("data", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing here keeps the dialog's window from outliving the activity.
		if (promotionDialog != null) {
			promotionDialog.dismiss();
			promotionDialog = null;
		}
	}
}
