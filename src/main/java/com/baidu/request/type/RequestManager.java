/*
 * Owns one Volley request queue and an ImageLoader backed by the memory and disk caches in
 * VolleyImageCache. Callers get request objects from the factory, set them up, and pass them to
 * addRequest, which builds the Volley request and enqueues it.
 */
package com.baidu.request.type;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * 请求管理器
 */
public class RequestManager {
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private RequestFactory requestFactory;

    public RequestManager(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue, new VolleyImageCache());
        requestFactory = new RequestFactory();
    }

    /**
     * 获取请求工厂类，便于对其他类型请求进行扩展
     */
    public RequestFactory getRequestFactory() {
        return requestFactory;
    }

    /**
     * 取消指定 tag 的所有请求
     */
    public void cancelAll(String tag) {
        // Requests left on the default tag all share "default_tag", so cancelAll with that tag
        // cancels every one of them.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * 发起一个Http请求
     *
     * @param requestInterface {@link RequestInterface}
     */
    public void addRequest(RequestInterface requestInterface) {
        // The Volley request is built only at this point, so setters called on the request object
        // after addRequest have no effect.
        Request request = requestInterface.createRequest();
        requestQueue.add(request);
    }
}
