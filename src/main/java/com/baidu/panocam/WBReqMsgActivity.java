/*
 * Handles the result of a Weibo share: onCreate and onNewIntent both hand the current intent and
 * this activity to weiboShareApi.a, and a(d) shows a toast for the result code and then closes the
 * activity.
 */
package com.baidu.panocam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.sina.weibo.sdk.api.d;
import com.sina.weibo.sdk.api.e;
import com.sina.weibo.sdk.api.g;

public class WBReqMsgActivity extends Activity implements g.a_2 {

    e weiboShareApi = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        weiboShareApi = com.sina.weibo.sdk.a_2.a(this, "YOUR_WEIBO_APP_KEY");
        weiboShareApi.a(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent for the call below.
        setIntent(intent);

        // 接收微客户端博客请求的数据。
        // 当微博客户端唤起当前第三方程序时，第三方程序需要调用此方法来接收微博客户端发来的请求数据。
        weiboShareApi.a(getIntent(), this);
	}

    @Override
    public void a(d baseResp) {
        // Codes 0, 1 and 2 map to shared, cancelled and failed; any other code keeps this failure
        // text.
        String result = "分享失败";
        switch (baseResp.b) {
            case 0:
                result = "分享成功";
                break;
            case 1:
                result = "分享取消";
                break;
            case 2:
                result = "分享失败";
                break;
        }
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        finish();
    }
}
