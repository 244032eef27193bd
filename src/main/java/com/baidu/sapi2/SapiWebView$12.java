/*
 * Interprets a web-view command by calling access$3100 with as, returning null to the caller.
 */
package com.baidu.sapi2;

class SapiWebView$12 extends SapiWebView.AbstractInterpreter {
	final SapiWebView webView;

	SapiWebView$12(SapiWebView view) {
		view.super();
		this.webView = view;
	}

	@Override
	public String interpret(SapiWebView.Command command) {
		SapiWebView.access$3100(this.webView, this.webView.as);
		return null;
	}
}
