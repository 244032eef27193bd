/*
 * Adds upload settings to a request: one file part and a map of text parts.
 */
package com.baidu.request.type;

import java.io.File;
import java.util.Map;

public interface MultipartRequestInterface extends RequestInterface {
    void addFile(String name, File value, String contentType);

    void setMultipartParams(Map<String, String> param);
}
