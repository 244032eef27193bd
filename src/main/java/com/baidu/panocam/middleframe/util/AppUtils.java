package com.baidu.panocam.middleframe.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.baidu.common.util.Md5Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request query building and signing, and values read from the manifest.
 */
public final class AppUtils {

    /** URL-encodes a value as UTF-8; null gives "". */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** "?k=v&k=v" in key order; values are encoded unless raw is true. */
    public static String buildQuery(Map<String, String> params, boolean raw) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            sb.append(sb.length() == 0 ? '?' : '&').append(e.getKey()).append('=');
            String value = e.getValue() == null ? "" : e.getValue();
            sb.append(raw ? value : encode(value));
        }
        return sb.toString();
    }

    /** Lower-case MD5 of the params in key order, "k=v" joined by "&". */
    public static String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return Md5Util.toMd5(sb.toString().getBytes(), false);
    }

    /** Appends "key=value" (encoded), with "&" before all but the first. */
    public static void appendParam(StringBuilder url, String key, String value) {
        if (url.length() > 0) {
            url.append('&');
        }
        url.append(key).append('=').append(encode(value));
    }

    /** A meta-data value of the application in the manifest, or "" when absent. */
    public static String getConfigValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object value = meta == null ? null : meta.get(key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The install channel, from the manifest meta-data "channel". */
    public static String getChannel(Context context) {
        return getConfigValue(context, "channel");
    }
}
