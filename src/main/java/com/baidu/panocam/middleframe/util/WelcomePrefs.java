/*
 * Stores two one-time flags, need_show_welcome and need_show_guide, in the private baidu_panocam
 * SharedPreferences file. Each flag reads as true until its mark method writes false, and a null
 * Context also reads as true. The welcome or guide therefore shows until a write has been saved.
 * Writes use commit, which saves synchronously.
 */
package com.baidu.panocam.middleframe.util;

import android.content.Context;
import android.content.SharedPreferences;

public class WelcomePrefs {
    public static void markWelcomeShown(Context ct) {
        setNeedShowWelcome(ct, false);
    }

    /**
     * Only called with false here; a null context makes it do nothing.
     */
    private static void setNeedShowWelcome(Context ct, boolean needShow) {
        if (ct != null) {
            SharedPreferences sp = ct.getSharedPreferences("baidu_panocam", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("need_show_welcome", needShow);
                    ed.commit();
                }
            }
        }
    }


    /**
     * A missing key defaults to true, so a fresh install shows the welcome.
     */
    public static boolean needShowWelcome(Context ct) {
        boolean needShow = true;
        if (ct != null) {
            SharedPreferences sp = ct.getSharedPreferences("baidu_panocam", Context.MODE_PRIVATE);
            if (sp != null) {
                needShow = sp.getBoolean("need_show_welcome", true);
            }
        }
        return needShow;
    }
    
    public static boolean needShowGuide(Context ct) {
        boolean needShow = true;
        if (ct != null) {
            SharedPreferences sp = ct.getSharedPreferences("baidu_panocam", Context.MODE_PRIVATE);
            if (sp != null) {
                needShow = sp.getBoolean("need_show_guide", true);
            }
        }
        return needShow;
    }
    
    /**
     * Writes the guide flag directly, with the same null checks and synchronous commit that
     * setNeedShowWelcome uses for the welcome flag.
     */
    public static void markGuideShown(Context ct) {
        if (ct != null) {
            SharedPreferences sp = ct.getSharedPreferences("baidu_panocam", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("need_show_guide", false);
                    ed.commit();
                }
            }
        }
    }
}
