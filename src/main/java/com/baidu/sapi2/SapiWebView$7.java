/*
 * Interprets a web-view command by calling access$3200 with au, then finishing the web view,
 * returning null.
 */
package com.baidu.sapi2;

class SapiWebView$7 extends SapiWebView.AbstractInterpreter {
	final SapiWebView webView;

	SapiWebView$7(SapiWebView view) {
		view.super();
		this.webView = view;
	}

	@Override
	public String interpret(SapiWebView.Command command) {
		SapiWebView.access$3200(this.webView, this.webView.au);
		this.webView.finish();
		return null;
	}
}
