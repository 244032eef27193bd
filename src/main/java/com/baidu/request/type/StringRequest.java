/*
 * Builds a Volley StringRequest from the shared settings. The body is always decoded as UTF-8, and
 * parse failures are turned into ParseError for the error listener.
 */
package com.baidu.request.type;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import com.baidu.request.ResponseListener;

/**
 * String类型请求
 */
public class StringRequest extends BaseRequest<String> {
    StringRequest(String url, final ResponseListener<String> listener) {
        super(url, listener);
    }

    @Override
    public Request createRequest() {
        // No body is passed here; for POST or PUT, Volley builds a form-encoded body from
        // getParams.
        Request<String> stringRequest = new com.android.volley.toolbox.StringRequest(method, url,
                successListener, errorListener) {
            @Override
            public Priority getPriority() {
                return StringRequest.this.priority;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return StringRequest.this.headers != null && !StringRequest.this.headers.isEmpty()
                        ? StringRequest.this.headers : super.getHeaders();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> result;
                try {
                    // Always decodes as UTF-8 and does not read responseEncoding, so changing that
                    // field has no effect on this type.
                    String s = new String(response.data, "UTF-8");
                    result = Response.success(s, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    result = Response.error(new ParseError(e));
                } catch (Exception je) {
                    result = Response.error(new ParseError(je));
                }
                return result;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Falls back to super when params is null or empty.
                return StringRequest.this.params != null && !StringRequest.this.params.isEmpty()
                        ? StringRequest.this.params : super.getParams();
            }
        };
        // extra info
        stringRequest.setTag(tag);
        stringRequest.setShouldCache(shouldCache);
        // If only one of timeout or retries is set, the other becomes 2500 ms or 1 retry, with
        // backoff 1.0, and the values are written back to the fields.
        if (timeoutMs != -1 || maxRetries != -1) {
            timeoutMs = timeoutMs == -1 ? DefaultRetryPolicy.DEFAULT_TIMEOUT_MS : timeoutMs;
            maxRetries = maxRetries == -1 ? 1 : maxRetries;
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
        return stringRequest;
    }
}
