/*
 * Fetches one page of messages through PaiApi, turns the JSON reply into MsgInfo rows with parse,
 * and delivers the outcome on the main looper. setCallback must be called before loadPage. Each
 * load reports onLoadStart, then onLoadEnd followed by onPageLoaded, onEmpty or onError with the
 * requested page index.
 */
package com.baidu.panocam.app.activity.msgcenter.model;

import android.os.Handler;
import android.os.Looper;

import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.request.ResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Loads the message list page by page (50 a page) from the server and reports each page to the
 * callback on the main thread.
 */
public class MsgCenterModel {

    public interface Callback {
        void onLoadStart();

        void onLoadEnd();

        void onPageLoaded(int pageIndex, List<MsgInfo> lstData);

        void onEmpty(int pageIndex);

        void onError(int pageIndex);

        void onRefresh();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void loadPage(final int pageIndex) {
        // The callback is captured once, so a setCallback call during a request does not redirect
        // its result; a null callback fails here.
        final Callback cb = callback;
        cb.onLoadStart();
        boolean started = PaiApi.getInstance().getMessageList(pageIndex, new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Parsing runs on the thread that delivers the response; only the callbacks are
                // posted to the main looper.
                final List<MsgInfo> list = parse(response);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onLoadEnd();
                        if (list == null) {
                            cb.onError(pageIndex);
                        } else if (list.isEmpty()) {
                            cb.onEmpty(pageIndex);
                        } else {
                            cb.onPageLoaded(pageIndex, list);
                        }
                    }
                });
            }

            @Override
            public void onError(String msg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onLoadEnd();
                        cb.onError(pageIndex);
                    }
                });
            }
        });
        // When the request could not be sent, the failure is reported at once on the calling
        // thread instead of through the handler.
        if (!started) {
            cb.onLoadEnd();
            cb.onError(pageIndex);
        }
    }

    /**
     * Reply: {errno, data: {total, list: [{type, title, content, job_id, url, time}]}}; time is in
     * seconds. Returns null when the reply is an error.
     */
    static List<MsgInfo> parse(JSONObject response) {
        // A missing errno reads as -1, so a reply without one is treated as an error.
        if (response == null || response.optInt("errno", -1) != 0) {
            return null;
        }
        JSONObject data = response.optJSONObject("data");
        List<MsgInfo> list = new ArrayList<MsgInfo>();
        // An OK reply with no data object yields an empty list, which loadPage reports as onEmpty.
        if (data == null) {
            return list;
        }
        int total = data.optInt("total");
        JSONArray items = data.optJSONArray("list");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Entries that are not JSON objects are skipped, so the page can be shorter than the
        // server's list.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject obj = items.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            MsgInfo info = new MsgInfo();
            info.setItemType(MsgInfo.TYPE_ITEM);
            info.setSubType(obj.optInt("type"));
            info.setTitle(obj.optString("title"));
            info.setComment(obj.optString("content"));
            info.setJobId(obj.optString("job_id"));
            info.setWebUrl(obj.optString("url"));
            // time is in seconds and Date wants milliseconds: 86,400 becomes 86,400,000, which is
            // then formatted as a yyyy-MM-dd day in the default time zone.
            info.setDate(format.format(new Date(obj.optLong("time") * 1000L)));
            info.setTotalCount(total);
            list.add(info);
        }
        return list;
    }
}
