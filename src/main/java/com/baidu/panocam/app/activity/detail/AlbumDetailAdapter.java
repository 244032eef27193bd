/*
 * Backs a horizontal list of album thumbnails. loadAlbum clears the list and asks PaiApi for the
 * album's pictures, and the JSON reply is parsed into PicInfo entries that replace the shared
 * items list. getView binds each row's thumbnail through ListImageLoader, whose scroll listener
 * reads that same items list, and marks the row at selectedIndex with a checked background. Clicks
 * move the selection and notify the AlbumDetailListener, and getPhotoDetail gives the presenter
 * the selected entry.
 */
package com.baidu.panocam.app.activity.detail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.baidu.loader.ImageLoadTag;
import com.baidu.loader.ListImageLoader;
import com.baidu.request.ResponseListener;
import com.baidu.common.util.ParamSigner;
import com.baidu.panocam.R;
import com.baidu.panocam.app.presenter.AlbumDetailPresenter;
import com.baidu.panocam.app.view.ListViewH;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.common.util.AnimUtil;
import com.baidu.panocam.middleframe.util.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDetailAdapter extends BaseAdapter implements AlbumDetailPresenter.DetailInfoProvider {
    /**
     * For a parsed reply the callbacks arrive as onDataLoaded then onLoadFinished. For a JSON
     * error they arrive as onLoadFailed then onLoadFinished. For a request error they arrive as
     * onLoadFinished then onLoadFailed.
     */
    public interface AlbumDetailListener {
        public void onLoadStarted();
        public void onDataLoaded(List<PicInfo> lstData);
        public void onItemSelected(PicInfo item);
        public void onLoadFailed();
        public void onLoadFinished();
    }

    /**
     * Row view holder kept in the row view's tag, so recycled rows reuse the ImageView that was
     * already looked up.
     */
    static class ItemHolder {
        ImageView image = null;

        /**
         * Draws the checked drawable only when bChecked is true and a context is given; otherwise
         * passing null clears the background. API 16 and above use setBackground, and older levels
         * use setBackgroundDrawable, the call available there.
         */
        public void applyCheckedBackground(Context contex, boolean bChecked) {
            Drawable draw = null;
            if (bChecked && contex != null) {
                draw = contex.getResources().getDrawable(R.drawable.album_pic_selector_checked);
            }
            if (Build.VERSION.SDK_INT > 15) {
                image.setBackground(draw);
            } else {
                image.setBackgroundDrawable(draw);
            }

        }
    }

    /**
     * The scroll listener built in the constructor holds this same list, so it is only changed in
     * place with clear and addAll and never reassigned. Access is guarded by synchronizing on the
     * list itself.
     */
    private List<PicInfo> items = new ArrayList<PicInfo>();
    /**
     * Index of the highlighted thumbnail. It is reset to 0 whenever the list is replaced, so the
     * first picture is selected after each load.
     */
    private int selectedIndex = 0;
    /**
     * Bound to the looper of the thread that constructs the adapter. It is used to run
     * notifyDataSetChanged on that thread.
     */
    private Handler handler = new Handler();

    private AlbumDetailListener listener = null;
    private ListImageLoader imageLoader = new ListImageLoader();
    /**
     * Each element of the result array becomes one PicInfo, and pid and iid are filled only when
     * both keys exist in that element. Any missing required key throws JSONException, which drops
     * the whole batch.
     */
    private ResponseListener<JSONObject> responseListener = new ResponseListener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                List<PicInfo> lstData = new ArrayList<PicInfo>();
                JSONArray ary = response.getJSONArray("result");
                for (int i = 0; i < ary.length(); i++) {
                    JSONObject obj = ary.getJSONObject(i);
                    PicInfo info = new PicInfo();
                    info.setPicKey(obj.getString(""));
                    info.setThumbUrl(obj.getString("thumb_url"));
                    info.setName(obj.getString("name"));
                    info.setAuditResult(obj.getInt("audit_result"));
                    if (obj.has("panoid") && obj.has("")) {
                        info.setPid(obj.getString("panoid"));
                        info.setIid(obj.getString(""));
                    }
                    lstData.add(info);
                }

                // The list is replaced and reported only while a listener is registered.
                if (null != listener) {
                    setItems(lstData);
                    listener.onDataLoaded(lstData);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                if (null != listener) {
                    listener.onLoadFailed();
                }
            } finally {
                if (null != listener) {
                    listener.onLoadFinished();
                }
            }
        }

        @Override
        public void onError(String in) {
            if (null != listener) {
                listener.onLoadFinished();
                listener.onLoadFailed();
            }
        }
    };

    /**
     * Sizes the loader for square thumbnails and sets its visible range from how many fit across
     * the screen; for example, a 1080-pixel screen with a 180-pixel item gives 6. The scroll
     * listener is bound to items, so the loader sees later contents. Thumbnails are cached under
     * an albumDetail folder in the app cache directory.
     */
    public AlbumDetailAdapter(ListViewH lv) {
        ListImageLoader.ItemCallback cb = new ListImageLoader.ItemCallback() {

            @Override
            public void onImageLoaded(ImageView iv) {
                AnimUtil.onImageLoaded(iv);
            }

            @Override
            public String getKey(Object item) {
                String key = null;
                if (null != item) {
                    PicInfo picInfo = (PicInfo) item;
                    key = picInfo.getThumbUrl();
                }
                return key;
            }
        };

        int size = (int) lv.getResources().getDimension(R.dimen.album_detail_lv_item_iv_pic_size);
        int nVisibleCount = ParamSigner.getScreenWidth() / size;
        lv.setScrollListener(imageLoader.createScrollListener(items, cb));
        imageLoader.setViewSize(size, size);

        imageLoader.setVisibleRange(3, nVisibleCount);
        imageLoader.setCachePath(StorageManager.getInstance().getCacheDir() + File.separator + "albumDetail");
    }

    /**
     * Replaces the contents under the list lock, then posts the refresh through handler so the
     * adapter is notified on the handler's thread, not the caller's. A null lstData just empties
     * the list.
     */
    private void setItems(List<PicInfo> lstData) {
        selectedIndex = 0;
        synchronized (items) {
            items.clear();
            if (null != lstData) {
                items.addAll(lstData);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns null for positions at or past the end, such as position 0 on an empty list. Negative
     * positions are not checked.
     */
    private PicInfo getItemAt(int position) {
        PicInfo item = null;
        synchronized (items) {
            if (position < items.size())
                item = items.get(position);
        }
        return item;
    }

    @Override
    public PicInfo getPhotoDetail() {
        return getItemAt(selectedIndex);
    }

    public void setListener(AlbumDetailListener listener) {
        this.listener = listener;
    }

    /**
     * 载入指定的相册
     */
    public void loadAlbum(String jobId, String uid) {
        // Empties the list and resets the selection before requesting, so the old album disappears
        // at once. If getAlbumPics returns false, only onLoadFailed is sent, with no onLoadStarted
        // or onLoadFinished.
        setItems((List<PicInfo>) null);
        boolean bRet = PaiApi.getInstance().getAlbumPics(responseListener,
                jobId, uid);
        if (bRet) {
            if (null != listener) {
                listener.onLoadStarted();
            }
        } else {
            if (null != listener) {
                listener.onLoadFailed();
            }
        }

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context ctx = parent.getContext();
        ItemHolder holder = null;

        // A new row inflates the layout, stores its holder in the tag and attaches the image
        // loader with a placeholder, all once. A recycled row is only rebound.
        if (null == convertView) {
            convertView = View.inflate(ctx, R.layout.album_detail_lv_item, null);
            holder = new ItemHolder();
            convertView.setTag(holder);
            holder.image = (ImageView) convertView.findViewById(R.id.album_detail_lv_item_iv);
            ImageLoadTag.attach(holder.image, imageLoader).setPlaceholder(R.drawable.choose_pic_default_icon);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // info is null when the position is past the list, and the image is then not rebound.
        final PicInfo info = getItemAt(position);
        if (null != info) {
            ImageLoadTag.bind(holder.image, info.getThumbUrl());
        }

        if (selectedIndex == position) {
            holder.applyCheckedBackground(ctx, true);
        } else {
            holder.applyCheckedBackground(ctx, false);
        }

        // The listener is replaced on every bind because it captures this position and info.
        // Clicking the row that is already selected does nothing. Otherwise the whole list is
        // redrawn to move the highlight, and the listener is told.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIndex != position) {
                    selectedIndex = position;
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onItemSelected(info);
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * These three methods pass the host's resume, pause and teardown on to the thumbnail loader;
     * cancelLoading calls release.
     */
    public void resumeLoading() {
        imageLoader.resume();
    }

    public void pauseLoading() {
        imageLoader.pause();
    }

    public void cancelLoading() {
        imageLoader.release();
    }
}
