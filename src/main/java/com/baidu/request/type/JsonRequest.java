/*
 * Builds a Volley JsonObjectRequest that sends params as a JSON body and decodes the reply with
 * responseEncoding instead of the charset from the response headers. Parse failures are turned
 * into ParseError, so they reach the caller's onError like network errors do.
 */
package com.baidu.request.type;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

import com.baidu.request.ResponseListener;

/**
 * Json类型请求
 */
public class JsonRequest extends BaseRequest<JSONObject> {
    JsonRequest(String url, final ResponseListener<JSONObject> listener) {
        super(url, listener);
    }

    @Override
    public Request createRequest() {
        Request<JSONObject> jsonRequest = new JsonObjectRequest(method, url,
                params == null ? null : new JSONObject(params), successListener, errorListener) {
            @Override
            public Priority getPriority() {
                return JsonRequest.this.priority;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return JsonRequest.this.headers != null && !JsonRequest.this.headers.isEmpty()
                        ? JsonRequest.this.headers : super.getHeaders();
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response<JSONObject> result;
                try {
                    // An encoding name unknown to the platform throws here and is reported as a
                    // ParseError.
                    String jsonString = new String(response.data, JsonRequest.this.responseEncoding);
                    JSONObject json = new JSONObject(jsonString);
                    // The cache entry comes from the response headers, so shouldCache follows the
                    // server's cache directives.
                    result = Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    result = Response.error(new ParseError(e));
                } catch (Exception je) {
                    // Invalid JSON (JSONException) and any other failure also end as ParseError
                    // instead of escaping the network thread.
                    result = Response.error(new ParseError(je));
                }

                return result;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Falls back to super when params is null or empty.
                return JsonRequest.this.params != null && !JsonRequest.this.params.isEmpty()
                        ? JsonRequest.this.params : super.getParams();
            }
        };
        // extra info
        jsonRequest.setTag(tag);
        jsonRequest.setShouldCache(shouldCache);
        // If only one is set, the other gets 2500 ms (Volley's default) or 1 retry, with backoff
        // 1.0. These are written back to the fields.
        if (timeoutMs != -1 || maxRetries != -1) {
            timeoutMs = timeoutMs == -1 ? DefaultRetryPolicy.DEFAULT_TIMEOUT_MS : timeoutMs;
            maxRetries = maxRetries == -1 ? 1 : maxRetries;
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
        return jsonRequest;
    }
}
