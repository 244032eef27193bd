/*
 * The settings every request type accepts. createRequest turns them into a Volley Request, which
 * RequestManager.addRequest then enqueues.
 */
package com.baidu.request.type;

import com.android.volley.Request;

import java.util.Map;

/**
 * 抽象的请求接口
 */
public interface RequestInterface {

    public void setMethod(int method);

    public void setTag(String tag);

    public void setShouldCache(boolean shouldCache);

    public void setTimeout(int timeout);

    public void setRetries(int reties);

    public void setParams(Map params);

    public void setHeaders(Map<String, String> headers);

    public Request createRequest();
}
