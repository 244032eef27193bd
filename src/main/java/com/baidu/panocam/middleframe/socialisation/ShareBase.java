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
    }

    /**
     * The instance listens for the result once a listener is set, and only for the next result.
     */
    public void setListener(PlatformActionListener l) {
        listener = l;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Status 1 means success, -1 error, 0 cancel; other values are ignored.
     */
    public void onEventMainThread(ShareEvent event) {
        EventBus.getDefault().unregister(this);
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
