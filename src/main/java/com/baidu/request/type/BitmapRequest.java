/*
 * Builds a Volley ImageRequest from the shared settings, plus decode limits and a scale type.
 * setMethod is a no-op, so the method field is never passed on.
 */
package com.baidu.request.type;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

import com.baidu.request.ResponseListener;

/**
 * Bitmap请求
 */
public class BitmapRequest extends BaseRequest<Bitmap> implements BitmapRequestInterface {
    /**
     * Never assigned in this class, so both stay 0, which ImageRequest treats as no downscaling
     * limit.
     */
    private int maxWidth;
    private int maxHeight;
    private Bitmap.Config decodeConfig;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;

    BitmapRequest(String url, ResponseListener<Bitmap> listener) {
        super(url, listener);
    }

    // 禁止方法调用
    @Override
    public void setMethod(int method) {
    }

    @Override
    public Request createRequest() {
        Request<Bitmap> request = new ImageRequest(url, successListener, maxWidth,
                maxHeight, scaleType, decodeConfig, errorListener) {
            @Override
            public Priority getPriority() {
                return BitmapRequest.this.priority;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Custom headers replace Volley's only when non-empty; an empty map falls back to
                // super.
                return BitmapRequest.this.headers != null && !BitmapRequest.this.headers.isEmpty()
                        ? BitmapRequest.this.headers : super.getHeaders();
            }
        };
        // extra info
        request.setTag(tag);
        request.setShouldCache(shouldCache);
        // The defaults differ from the other request types: with only setTimeout(5000) the policy
        // is 5000 ms, 2 retries and backoff 2.0. The filled-in values are written back to the
        // fields.
        if (timeoutMs != -1 || maxRetries != -1) {
            timeoutMs = timeoutMs == -1 ? 1000 : timeoutMs;
            maxRetries = maxRetries == -1 ? 2 : maxRetries;
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, 2.0f));
        }
        return request;
    }
}
