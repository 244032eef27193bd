package com.baidu.panocam.app.activity.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.baidu.panocam.R;

/**
 * The in-app browser's web view with its progress bar. Page links go to the listener first, the
 * page title goes to the listener, and a page's file input opens the picture chooser.
 */
public class PanoCustomWebView extends FrameLayout {

    /** What the hosting screen answers for the page. */
    public interface WebViewListener {
        /** True when the screen has handled the link and the page should not load it. */
        boolean handleUrl(WebView view, String url);

        void updateTitle(String title);
    }

    static final int REQUEST_CHOOSE_FILE = 0x5101;

    private WebView webView;
    private ProgressBar progressBar;
    private Activity activity;
    private WebViewListener listener;
    private ValueCallback<Uri[]> fileCallback;

    public PanoCustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.upload_web_view, this);
        webView = (WebView) findViewById(R.id.webview_webview);
        progressBar = (ProgressBar) findViewById(R.id.web_view_pb);
    }

    public void init(Activity activity, WebViewListener webViewListener) {
        this.activity = activity;
        this.listener = webViewListener;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return listener.handleUrl(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.updateTitle(title);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                PanoCustomWebView.this.activity.startActivityForResult(intent, REQUEST_CHOOSE_FILE);
                return true;
            }
        });
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /** Goes one page back; false when there is no page to go back to. */
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Hands the chosen file, or none, to the page that asked for it. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CHOOSE_FILE || fileCallback == null) {
            return;
        }
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        fileCallback.onReceiveValue(uri == null ? null : new Uri[] {uri});
        fileCallback = null;
    }

    public void release() {
        removeView(webView);
        webView.destroy();
    }
}
