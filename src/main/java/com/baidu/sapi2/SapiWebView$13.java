/*
 * Answers a web-view command with a phone number. It uses the configured preset if valid,
 * otherwise the value of i() if valid, otherwise an empty string.
 */
package com.baidu.sapi2;

import com.baidu.sapi2.utils.SapiUtils;

class SapiWebView$13 extends SapiWebView.AbstractInterpreter {
	final SapiWebView webView;

	SapiWebView$13(SapiWebView view) {
		view.super();
		this.webView = view;
	}

	@Override
	public String interpret(SapiWebView.Command command) {
		String str;
		if (SapiUtils.isValidPhoneNumber(this.webView.H.presetPhoneNumber)) {
			str = this.webView.H.presetPhoneNumber;
		} else {
			str = this.webView.i();
			if (!SapiUtils.isValidPhoneNumber(str)) {
				str = "";
			}
		}
		return str;
	}
}
