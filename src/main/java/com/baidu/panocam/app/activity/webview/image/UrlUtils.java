/*
 * Static helper that URL-decodes a string as UTF-8, logging the value before and after.
 */
package com.baidu.panocam.app.activity.webview.image;

import com.baidu.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlUtils {
  private static final String TAG = UrlUtils.class.getSimpleName();

  /**
   * 以UTF-8解码URL，不支持该编码或含无效转义时原样返回
   */
  public static String decodeUrl(String oldUrl) {
    try {
      Logger.log(TAG, " before decode :" + oldUrl);
      // URLDecoder also turns each '+' into a space, so literal plus signs are lost.
      oldUrl = URLDecoder.decode(oldUrl, "utf-8");
      Logger.log(TAG, " after decode" + oldUrl);
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      e.printStackTrace();
    }
    return oldUrl;
  }


}
