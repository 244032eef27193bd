package com.baidu.request;

/**
 * 用于请求响应返回取值
 *
 * @param <T> Volley返回数据类型
 */
public interface ResponseListener<T> {
    void onResponse(T response);

    /**
     * Receives only the error's message text, which can be null.
     */
    void onError(String msg);
}
