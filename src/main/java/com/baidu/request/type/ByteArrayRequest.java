/*
 * Builds a ThetaByteRequest that delivers the raw response bytes, sending params as a JSON body
 * and applying the shared priority, headers, tag, caching and retry settings.
 */
package com.baidu.request.type;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.util.Map;

import org.json.JSONObject;

import com.baidu.panocam.app.activity.theta.request.ThetaByteRequest;
import com.baidu.request.ResponseListener;

/**
 * byte[]类型请求
 */
public class ByteArrayRequest extends BaseRequest<byte[]> {
    ByteArrayRequest(String url, final ResponseListener<byte[]> listener) {
        super(url, listener);
    }

    @Override
    public Request createRequest() {
        Request byteRequest = new ThetaByteRequest(method, url,
                params == null ? null : new JSONObject(params), successListener, errorListener) {
            @Override
            public Priority getPriority() {
                return ByteArrayRequest.this.priority;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ByteArrayRequest.this.headers != null && !ByteArrayRequest.this.headers.isEmpty()
                        ? ByteArrayRequest.this.headers : super.getHeaders();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Falls back to super when params is null or empty, so an empty map behaves like
                // no params.
                return ByteArrayRequest.this.params != null && !ByteArrayRequest.this.params.isEmpty()
                        ? ByteArrayRequest.this.params : super.getParams();
            }
        };
        // extra info
        byteRequest.setTag(tag);
        byteRequest.setShouldCache(shouldCache);
        if (timeoutMs != -1 || maxRetries != -1) {
            // With only setRetries(3) the policy is 2500 ms, 3 retries and backoff 1.0; with only
            // a timeout it is 1 retry. The chosen values stay in the fields.
            timeoutMs = timeoutMs == -1 ? DefaultRetryPolicy.DEFAULT_TIMEOUT_MS : timeoutMs;
            maxRetries = maxRetries == -1 ? 1 : maxRetries;
            byteRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
        return byteRequest;
    }
}
