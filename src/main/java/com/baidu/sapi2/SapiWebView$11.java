/*
 * Interprets a web-view command: it calls access$3000 with am, stores the first two action
 * parameters in am's fields a and b, then posts an with a 15000 ms delay.
 */
package com.baidu.sapi2;

class SapiWebView$11 extends SapiWebView.AbstractInterpreter {
	final SapiWebView webView;

	SapiWebView$11(SapiWebView view) {
		view.super();
		this.webView = view;
	}

	@Override
	public String interpret(SapiWebView.Command command) {
		SapiWebView.access$3000(this.webView, this.webView.am);
		// Needs at least two String parameters, or this throws.
		this.webView.am.a = ((String) command.getActionParams().get(0));
		this.webView.am.b = ((String) command.getActionParams().get(1));
		this.webView.am.postDelayed(this.webView.an, 15000L);
		return null;
	}
}
