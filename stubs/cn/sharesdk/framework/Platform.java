// Stand-in for ShareSDK: a share platform.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * With no platform client on this machine, the stand-in platform keeps what it is handed in its
 * outbox and reports the share as complete.
 */
public abstract class Platform {
    public static final int ACTION_SHARE = 9;

    /** Everything shared to this platform, oldest first. */
    public final List<ShareParams> outbox = new ArrayList<ShareParams>();

    public abstract String getName();

    public void share(ShareParams params, final PlatformActionListener listener) {
        outbox.add(params);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                }
            }
        });
    }

    public static class ShareParams {
        public String title;
        public String titleUrl;
        public String text;
        public String url;
        public String imagePath;
        public String imageUrl;
    }
}
