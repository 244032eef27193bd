/*
 * Inflates a layout holding a BaseWebView into this RelativeLayout and configures it once, in the
 * constructor. Form data, DOM storage and the database API are switched on, the app cache is off,
 * and every load bypasses the cache. Focus is taken on touch so inputs in the page can receive
 * keys. Callers reach the configured view through getWebView or install a client with
 * setWebViewClient.
 */
package com.baidu.panocam.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.baidu.panocam.R;

/**
 * 包含一个WebView的容器。
 *
 */
public class PanoClientWebView extends RelativeLayout {

    private Context context;
    private boolean ready = false;

    // ================================================================
    // private variables
    // ================================================================
    /**
     * 主webview
     */
    private BaseWebView webView;

    /**
     * 构造
     *
     * @param context
     */
    public PanoClientWebView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public PanoClientWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * 初始化WebView
     */
    private void initView() {
        // 加载。
        LayoutInflater.from(context).inflate(R.layout.map_client_webview, this);
        // The inflated layout must contain a BaseWebView under this id; any other view type makes
        // this cast fail during construction.
        webView = (BaseWebView) this.findViewById(R.id.web_view_id);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setDomStorageEnabled(true);  /**Enable the web storage API. **/
        webView.getSettings().setDatabaseEnabled(true);  /**Enable the web SQL database support. **/

        // Web SQL data goes to the app-private "database" directory, resolved through the
        // application context rather than the possibly short-lived view context.
        String dbPath = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(dbPath);
        // 8 * 1024 * 1024 = 8,388,608 bytes.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);  // 8M cache size
        webView.getSettings().setAppCachePath("/data/data/com.baidu.panocam/cache");
        webView.getSettings().setAllowFileAccess(true);
        // The app cache is switched off and LOAD_NO_CACHE is set, so pages are fetched from the
        // network rather than from a cache on each load.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // Do not use the cache.
        /** touch to focus the input */
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both down and up pull focus to the WebView so an input in the page can take the
                // keyboard; returning false leaves the touch for the WebView's own scrolling and
                // clicking.
                switch((event.getAction())) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
           });
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocusFromTouch();
        webView.requestFocus();
    }

    /**
     * 获取WebView容器
     *
     * @return BaseWebView
     */
    public BaseWebView getWebView() {
        return webView;
    }

    public void setWebViewClient(WebViewClient webviewClient) {
        webView.setWebViewClient(webviewClient);
    }

}
