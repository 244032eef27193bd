/*
 * Base for presenters: it keeps a context and a tag, and postEvent broadcasts a TextInfo on the
 * default EventBus with that tag as its text, so subscribers can tell which presenter sent it.
 */
package com.baidu.panocam.app.presenter;

import android.content.Context;

import com.baidu.panocam.app.event.TextInfo;

import de.greenrobot.event.EventBus;

public class BasePresenter {
    protected Context context;
    protected final String tag;

    /**
     * 构造器
     *
     * @param context
     * @param tag     作为EventBus事件的标识
     */
    public BasePresenter(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    /**
     * The two ints travel in size and count; AlbumDetailPresenter reads size as the event kind and
     * count as the result code.
     */
    protected void postEvent(int hashCode, int stringCode) {
        TextInfo info = new TextInfo();
        info.text = tag;
        info.size = hashCode;
        info.count = stringCode;
        EventBus.getDefault().post(info);
    }
}
