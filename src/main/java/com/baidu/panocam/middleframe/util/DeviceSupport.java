/*
 * Blocks the device models listed in UNSUPPORTED_MODELS: isSupported compares Build.MODEL against
 * the list, shows a toast and returns false on a match, and returns true otherwise.
 */
package com.baidu.panocam.middleframe.util;

import android.content.Context;
import android.os.Build;

import com.baidu.common.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceSupport {
    private static List<String> UNSUPPORTED_MODELS = new ArrayList<String>();
    static {
        UNSUPPORTED_MODELS.add("MX4");
    }
    
    public static boolean isSupported(Context context) {
        boolean result = true;
        
        // The match is exact and case-sensitive, so a model string with any suffix is not blocked.
        if (UNSUPPORTED_MODELS.contains(Build.MODEL)) {
            ToastUtil.show(context, "暂不支持此机型");
            result = false;
        }
        
        return result;
    }
}
