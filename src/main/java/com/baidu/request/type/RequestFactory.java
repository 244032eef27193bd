package com.baidu.request.type;

import android.graphics.Bitmap;

import org.json.JSONObject;

import com.baidu.request.ResponseListener;

/**
 * 工厂类，负责生产不同类型的请求
 */
public class RequestFactory {
    /**
     * Package-private. Callers get an instance through RequestManager.getRequestFactory.
     */
    RequestFactory() {
    }

    /**
     * 以JSONObject作为最终响应结果
     *
     * @param url      请求地址
     * @param listener 响应监听
     */
    public RequestInterface newJsonRequest(String url, ResponseListener<JSONObject> listener) {
        // Each call returns a new request that is not yet sent. Pass it to
        // RequestManager.addRequest.
        return new JsonRequest(url, listener);
    }

    /**
     * 以String作为最终响应结果
     *
     * @param url      请求地址
     * @param listener 响应监听
     */
    public RequestInterface newStringRequest(String url, ResponseListener<String> listener) {
        return new StringRequest(url, listener);
    }

    /**
     * 此处进行图片文件请求
     *
     * @param url      请求地址
     * @param listener 响应监听
     * @return 图片请求
     */
    public BitmapRequestInterface newImageRequest(String url, ResponseListener<Bitmap> listener) {
        // The returned request ignores setMethod.
        return new BitmapRequest(url, listener);
    }

    /**
     * 带有文件上传的请求
     */
    public MultipartRequestInterface newMultipartRequest(String url, final ResponseListener<JSONObject>
            listener) {
        // The returned request needs setMultipartParams before it is sent.
        return new MultipartRequest(url, listener);
    }

    /**
     * byte[]类型请求
     */
    public RequestInterface createImageRequest(String url, final ResponseListener<byte[]> listener) {
        return new ByteArrayRequest(url, listener);
    }

}
