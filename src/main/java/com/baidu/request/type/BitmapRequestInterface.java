package com.baidu.request.type;

/**
 * Marker type for bitmap requests. It adds no methods to RequestInterface.
 */
public interface BitmapRequestInterface extends RequestInterface {
}
