/*
 * Backs the user album list. TaskListLoader fetches pages, and the activity feeds the results back
 * through appendItems. Each row is a card as wide as the screen minus a margin, half as high,
 * showing the album cover, name and picture count. The item list is guarded by its own monitor on
 * every read and write.
 */
package com.baidu.panocam.app.activity.task.upload;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.lib.imageloader.ImageLoader;
import com.baidu.common.util.DensityUtil;
import com.baidu.common.util.ParamSigner;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.account.IntPair;
import com.baidu.panocam.app.activity.task.model.PhotoItem;
import com.baidu.panocam.app.activity.task.model.TaskListLoader;

import java.util.ArrayList;
import java.util.List;

public class UserUploadAdapter extends BaseAdapter {
    private static final String TAG = UserUploadAdapter.class.getSimpleName();

    private Context context;
    private TaskListLoader albumLoader;
    private List<PhotoItem> items = new ArrayList<PhotoItem>();
    private int itemWidth = 0;
    private int itemHeight = 0;
    private IntPair sizeConfig = new IntPair();

    public UserUploadAdapter(Context mContext, ListView lv) {
        context = mContext;

        // Row size is derived once: screen width minus 10 dp, and height half of that. For a 1080
        // px screen at density 3, 10 dp is 30 px, giving 1050 by 525.
        itemWidth = ParamSigner.getScreenWidth() - DensityUtil.dipToPx(mContext, 10.0F);
        itemHeight = itemWidth / 2;
        // The same pair is attached to each cover view under tag_size before displayImage, so
        // every cover request carries the row size.
        sizeConfig.second = itemHeight;
        sizeConfig.first = itemWidth;
        albumLoader = new TaskListLoader(mContext);
    }

    public void loadAlbum(String paiUid) {
        albumLoader.startLoadingForUser(paiUid);
    }

    public void reload() {
        // Despite the name, this fetches the next page; the new items arrive later through
        // appendItems.
        albumLoader.loadNextPage();
    }

    // region: itemDatas
    public void appendItems(List<PhotoItem> lstData) {
        synchronized (items) {
            if (lstData != null) {
                items.addAll(lstData);
            }
        }
        // Called outside the lock; the activity calls appendItems from its main-thread event
        // handler, where list changes may be announced.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        synchronized (items) {
            int size = items.size();
            return size;
        }
    }

    @Override
    public Object getItem(int position) {
        synchronized (items) {
            PhotoItem model = items.get(position);
            return model;
        }
    }
    // endregion

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Rows are inflated once and then reused; the ViewHolder kept in the tag saves repeated
        // view lookups.
        if (null == convertView) {
            holder = new ViewHolder();

            convertView = View.inflate(context, R.layout.my_upload_photo_item, null);

            holder.photoView = (ImageView) convertView.findViewById(R.id.photo_item_photo);
            holder.titleView = (TextView) convertView.findViewById(R.id.photo_item_tv);
            holder.infoContainer = convertView.findViewById(R.id.photo_item_info_container);
            holder.numView = (TextView) convertView.findViewById(R.id.photo_item_num);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }

        // bind
        PhotoItem model = (PhotoItem) getItem(position);
        holder.titleView.setText(model.getName());
        holder.numView.setText(model.getPicNum());

        // Layout params are set on every bind, so reused rows also get the fixed row size.
        convertView.setLayoutParams(new ListView.LayoutParams(itemWidth, itemHeight));

        final String url = model.getCover();
        holder.photoView.setTag(R.id.tag_size, sizeConfig);
        ImageLoader.getInstance().displayImage(url, holder.photoView);

        return convertView;
    }

    static class ViewHolder {
        ImageView photoView;
        View infoContainer;
        TextView titleView, numView;
    }

    // lifecycle
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
