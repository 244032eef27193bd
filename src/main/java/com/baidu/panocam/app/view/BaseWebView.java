/*
 * A WebView with no added behavior; the context-and-attributes constructor is the one layout
 * inflation calls.
 */
package com.baidu.panocam.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view inside PanoClientWebView's layout.
 */
public class BaseWebView extends WebView {
    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
