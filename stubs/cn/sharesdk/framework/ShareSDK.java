// Stand-in for ShareSDK: the registry of the share platforms the app uses.
package cn.sharesdk.framework;

import cn.sharesdk.renren.Renren;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry fills on the first lookup with one instance of each of four platforms, so an
 * unknown name gives null.
 */
public class ShareSDK {
    private static final Map<String, Platform> platforms = new HashMap<String, Platform>();

    public static synchronized Platform getPlatform(String name) {
        if (platforms.isEmpty()) {
            for (Platform p : new Platform[]{new Wechat(), new WechatMoments(), new QZone(), new Renren()}) {
                platforms.put(p.getName(), p);
            }
        }
        return platforms.get(name);
    }
}
