// Stand-in for the GL list engine: a plain ListView of titled rows that asks for pages through its footer.
package com.baidu.cuteengine.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.cuteengine.util.callback.ListCallback;
import com.baidu.cuteengine.util.callback.TvCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows reach the list only through runnables posted to the main thread, so a row added from
 * another thread appears once the main looper runs. While more pages are expected, the adapter
 * adds a footer row, and showing that footer asks the callback for the next page. The
 * pageRequested flag keeps this to one request until onLoadNextPageData clears it. A row draws its
 * title as a bitmap from the "name" text callback when one is set and the list has width,
 * otherwise as plain text. Tapping a row passes its id to the callback.
 */
public class ListView extends android.widget.ListView {
    private static final int ROW_HEIGHT = 120;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String[]> items = new ArrayList<String[]>();
    private final Map<String, TvCallback> tvCallbacks = new HashMap<String, TvCallback>();
    private ListCallback callback;
    private String pageText = "";
    private boolean hasMore = true;
    private boolean pageRequested = false;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size() + (hasMore ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position < items.size() ? items.get(position)[0] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = new TextView(getContext());
            row.setLayoutParams(new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
            if (position >= items.size()) {
                // the page footer: showing it asks for the next page
                row.setText(pageText);
                requestPage();
                return row;
            }
            String title = items.get(position)[1];
            TvCallback tv = tvCallbacks.get("name");
            // the title bar is an eighth of the row's width high, at most a row, so the name has room on narrow screens
            int barHeight = Math.min(ROW_HEIGHT, parent.getWidth() / 8);
            Bitmap bmp = tv == null || barHeight <= 0 ? null : tv.buildBmp(title, parent.getWidth(), barHeight);
            if (bmp != null) {
                row.getLayoutParams().height = barHeight;
                row.setBackground(new BitmapDrawable(getResources(), bmp));
            } else {
                row.setText(title);
            }
            return row;
        }
    };

    public ListView(Context context) {
        this(context, null);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null && position < items.size()) {
                    callback.onClick(position, items.get(position)[0]);
                }
            }
        });
    }

    public void setDataCallback(ListCallback callback) {
        this.callback = callback;
        main.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void addTvCallback(String key, TvCallback tvCallback) {
        tvCallbacks.put(key, tvCallback);
    }

    public void setAddPageMode(String text, float heightRatio) {
        pageText = text;
    }

    /** Rows show their titles, not pictures. */
    public void setDefaultPic(String url) {
    }

    /** May be called off the main thread; the row (its id and title) appears once the main thread runs. */
    public void addListViewData(final String id, final String folderKey, final String picUrl, final String title) {
        main.post(new Runnable() {
            @Override
            public void run() {
                items.add(new String[] {id, title});
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** Ends the current page request; with more pages the footer stays and asks again when shown. */
    public void onLoadNextPageData(final boolean more) {
        main.post(new Runnable() {
            @Override
            public void run() {
                hasMore = more;
                pageRequested = false;
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void requestPage() {
        if (!pageRequested && callback != null) {
            pageRequested = true;
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoadNextPageData(getId(), 0);
                }
            });
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        callback = null;
        main.removeCallbacksAndMessages(null);
    }
}
