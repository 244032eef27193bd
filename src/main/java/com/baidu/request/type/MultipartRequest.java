/*
 * Builds a JsonMultipartRequest that uploads one file plus text parts, copying the shared headers,
 * priority, tag and caching flag onto it. The method and params fields are not passed on. addFile
 * and setMultipartParams must both be called before createRequest.
 */
package com.baidu.request.type;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonMultipartRequest;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import com.baidu.request.ResponseListener;

/**
 * 含有文件上传的Multipart请求
 */
public class MultipartRequest extends BaseRequest<JSONObject> implements MultipartRequestInterface {
    private String fieldName;
    private File file;
    private String mimeType;
    private Map<String, String> multipartParams;

    MultipartRequest(String url, final ResponseListener<JSONObject> listener) {
        super(url, listener);
    }

    @Override
    public Request createRequest() {
        JsonMultipartRequest multipartRequest = new JsonMultipartRequest(url, successListener, errorListener);
        multipartRequest.setHeaders(headers);
        multipartRequest.setFile(fieldName, file, mimeType);
        multipartRequest.setPriority(priority);
        multipartRequest.setTag(tag);
        multipartRequest.setShouldCache(shouldCache);

        // extra info
        for (Map.Entry<String, String> entry : multipartParams.entrySet()) {
            multipartRequest.addPart(entry.getKey(), entry.getValue());
        }

        if (timeoutMs != -1 || maxRetries != -1) {
            // If only one of timeout or retries is set, the other becomes 2500 ms or 1 retry, with
            // backoff 1.0.
            timeoutMs = timeoutMs == -1 ? DefaultRetryPolicy.DEFAULT_TIMEOUT_MS : timeoutMs;
            maxRetries = maxRetries == -1 ? 1 : maxRetries;
            multipartRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        return multipartRequest;
    }

    @Override
    public void addFile(String name, File value, String contentType) {
        fieldName = name;
        file = value;
        mimeType = contentType;
    }

    @Override
    public void setMultipartParams(Map<String, String> param) {
        multipartParams = param;
    }
}
