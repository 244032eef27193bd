/*
 * Inflates a layout holding a BaseWebView into this RelativeLayout and configures that web view
 * once, at construction, for DOM storage, a database in an app-private directory, file access and
 * no caching. Both constructors store the context before initView because initView reads it.
 * Callers reach the inner view only through setWebViewClient and getWebView.
 */
package com.baidu.pano.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.baidu.panocam.R;

public class PanoClientWebView extends RelativeLayout {
    private Context context;
    private boolean loaded = false;

    private BaseWebView webView;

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

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.map_client_webview, this);

        webView = (BaseWebView) findViewById(R.id.web_view_id);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // getDir with mode 0 (MODE_PRIVATE) creates the directory if needed and returns it, so the
        // database path points at an existing private folder.
        String dbPath = context.getApplicationContext()
                .getDir("database", 0).getPath();
        webView.getSettings().setDatabasePath(dbPath);
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        webView.getSettings().setAppCachePath("/data/data/com.baidu.panocam/cache");

        webView.getSettings().setAllowFileAccess(true);
        // The app cache size and path above are set, yet the app cache is switched off here, and
        // LOAD_NO_CACHE makes loads skip the cache and go to the network.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the web view still handles
                // scrolling and taps; the listener only makes sure a touch down or up first gives
                // it focus.
                return false;
            }
        });

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocusFromTouch();
        webView.requestFocus();
    }

    public void setWebViewClient(WebViewClient webviewClient) {
        webView.setWebViewClient(webviewClient);
    }


    public BaseWebView getWebView() {
        return webView;
    }
}
