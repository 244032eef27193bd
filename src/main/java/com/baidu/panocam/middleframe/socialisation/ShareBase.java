package com.baidu.panocam.middleframe.socialisation;

import de.greenrobot.event.EventBus;

import android.content.Context;

import cn.sharesdk.framework.PlatformActionListener;

/**
 * Base class for sharing to weixin,sina, etc.
 */

public abstract class ShareBase {
    protected PlatformActionListener listener;
    protected Context context;

    public ShareBase(Context c) {
        context = c;
        // Each instance receives every ShareEvent posted while it stays registered.
        EventBus.getDefault().register(this);
    }

    public void setListener(PlatformActionListener l) {
        listener = l;
    }

    /**
     * Status 1 means success, -1 error, 0 cancel; other values are ignored. A listener must
     * already be set.
     */
    public void onEventMainThread(ShareEvent event) {
        switch (event.status) {
            case 1:
                listener.onComplete(null, 0, null);
                break;
            case -1:
                listener.onError(null, 0, null);
                break;
            case 0:
                listener.onCancel(null, 0);
                break;
        }
    }
}
