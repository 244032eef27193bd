package com.baidu.panocam.middleframe.util;

import android.content.Intent;

public class IntentUtil {

    public static String getScheme(Intent intent) {
        String result = null;
        if (intent != null) {
            result = intent.getScheme();
        }
        return result;
    }

    public static String getHost(Intent intent) {
        String result = null;
        if (intent != null) {
            try {
                String content = intent.getDataString();
                if (content != null) {
                    String head = getScheme(intent) + "://";
                    result = content.replace(head, "");
                    result = result.substring(0, result.indexOf("/"));
                }
            } catch (Exception e) {
                // ignored
            }
        }

        return result;
    }

    public static String getQueryParam(Intent intent, String key) {

        String result = null;
        if (intent != null && key != null) {
            try {
                String content = intent.getDataString();
                if (content != null && content.indexOf("?") > -1) {
                    String[] ary = content
                            .substring(content.indexOf("?") + 1,
                                    content.length()).split("&");
                    for (int i = 0; i < ary.length; i++) {
                        // The key must be followed directly by =, so key a does not match ab=1.
                        // The first match wins, and its value is returned as written, without URL
                        // decoding.
                        if (ary[i].startsWith(key + "=")) {
                            result = ary[i].substring(key.length() + 1);
                            return result;
                        }
                    }

                }
            } catch (Exception e) {
                // ignored
            }

        }

        return result;
    }

    public static boolean isPreview(Intent intent) {
        boolean result = false;
        String action = getHost(intent);
        // The host must equal preview exactly, including case.
        if (action != null && "preview".equals(action)) {
            result = true;
        }
        return result;

    }
}
