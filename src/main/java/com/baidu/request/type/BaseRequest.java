/*
 * Holds the request settings that all request types share and wraps the caller's ResponseListener
 * into Volley success and error listeners. Subclasses read these fields in createRequest to build
 * their concrete Volley request. The defaults are GET, normal priority, caching on, UTF-8 response
 * decoding and the tag "default_tag".
 */
package com.baidu.request.type;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.request.ResponseListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义的请求基类，便于扩展相关请求类型
 * 对Volley中的request配置公共特性
 */
public abstract class BaseRequest<T> implements RequestInterface {
    // 编码格式
    private final String defaultEncoding = "UTF-8";
    protected String url;
    protected String tag;

    protected int method;
    protected Map params;
    protected Map<String, String> headers;

    // 响应结果以字符串返回，在子类中进行对象的序列化
    protected String responseEncoding;

    protected Request.Priority priority;
    protected boolean shouldCache;
    protected int timeoutMs;
    protected int maxRetries;

    protected Response.Listener<T> successListener;
    protected Response.ErrorListener errorListener;

    BaseRequest(String url, final ResponseListener<T> listener) {
        this.url = url;
        // A null listener is allowed: both wrappers check it, and an error passes on only
        // VolleyError's message, which can be null.
        successListener = new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onError(error.getMessage());
                }
            }
        };

        // 初始化默认请求配置
        tag = "default_tag";
        method = Request.Method.GET;

        responseEncoding = defaultEncoding;
        priority = Request.Priority.NORMAL;
        shouldCache = true;
        // -1 means "not set": while both stay -1, subclasses keep Volley's default retry policy,
        // and setting either one makes them fill the other with a default.
        timeoutMs = -1;
        maxRetries = -1;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void setMethod(int method) {
        this.method = method;
    }

    @Override
    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeoutMs = timeout;
    }

    @Override
    public void setRetries(int reties) {
        this.maxRetries = reties;
    }

    @Override
    public void setParams(Map params) {
        this.params = params;
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        // Copies into a new map, so later changes to the caller's map don't reach the request; a
        // null argument throws from putAll.
        this.headers = new HashMap<>();
        this.headers.putAll(headers);
    }

}
