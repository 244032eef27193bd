/*
 * Shows a grid of square photo thumbnails with a check mark on each and tracks which ones are
 * selected. The photos list is bound once to a ListImageLoader that loads thumbnails by file path,
 * so setPhotos refills that same list instead of replacing it. Selection lives in id lists owned
 * by ChoosePicActivity: a tap on a check mark adds or removes a task id after asking the
 * SelectionListener, and getSelectedItems later turns those ids into UploadItems. The activity
 * forwards its pause, resume and destroy calls to the loader through this adapter.
 */
package com.baidu.panocam.app.activity.pic;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.loader.ImageLoadTag;
import com.baidu.loader.ListImageLoader;
import com.baidu.common.util.ParamSigner;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.detail.PanoDetailActivity;
import com.baidu.panocam.app.activity.task.model.UploadItem;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.common.util.AnimUtil;

import java.util.ArrayList;
import java.util.List;

public class PicGridAdapter extends BaseAdapter {

    // 图片加载工具
    private ListImageLoader loader = new ListImageLoader();
    /**
     * The loader holds this exact list object, so the reference must not change.
     */
    private List<PhotoFileModel> photos = new ArrayList<>();
    /**
     * Shared with the activity, not copied; used to drop earlier picks from the grid.
     */
    private List<String> oldIds = null;
    /**
     * Shared with the activity; this adapter adds ids to it and removes them.
     */
    private List<String> selectedIds = null;
    private ChoosePicActivity.SelectionListener listener = null;

    private int itemSize = 0;

    public PicGridAdapter(GridView gv, List<String> lstOld, List<String> lstNow) {
        this.selectedIds = lstNow;
        this.oldIds = lstOld;

        ListImageLoader.ItemCallback callback = new ListImageLoader.ItemCallback() {
            @Override
            public void onImageLoaded(ImageView iv) {
                AnimUtil.fadeIn(iv);
            }

            @Override
            public String getKey(Object obj) {
                // The photo's file path is the key the loader uses for this item.
                String url = null;
                if(obj != null) {
                    PhotoFileModel model = (PhotoFileModel)obj;
                    url = model.getFilePath();
                }
                return url;
            }
        };
        // Each cell is a quarter of the screen width, and visibleCount is how many such rows fit
        // the height: a 1080 by 1920 screen gives 270-pixel cells and 7 rows, so the second range
        // value is 28.
        itemSize = ParamSigner.getScreenWidth() / 4;
        int visibleCount = ParamSigner.getScreenHeight() / itemSize;
        loader.bindListView(gv, photos, callback);
        loader.setViewSize(itemSize, itemSize);
        loader.setVisibleRange(3, visibleCount * 4);
    }

    public void setListener(ChoosePicActivity.SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int i) {
        PhotoFileModel info = null;
        synchronized (photos) {
            // An index outside the list returns null instead of throwing.
            try {
                info = photos.get(i);
            }catch (Exception e) {

            }
        }
        return info;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Context context = viewGroup.getContext();

        ViewHolder holder;
        if(view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.choose_pic_gv_item, null);
            holder = new ViewHolder();
            holder.photoView = (ImageView)view.findViewById(R.id.choose_pic_gv_item_iv);
            // The loader tag is attached once per inflated cell and reused when the cell is
            // recycled.
            ImageLoadTag.attach(holder.photoView, loader).setPlaceholder(R.drawable.choose_pic_default_icon);
            holder.checkView = (ImageView)view.findViewById(R.id.choose_pic_gv_item_cb);
            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }
        final PhotoFileModel info = (PhotoFileModel)getItem(i);

        // 绑定文件
        String path = null;
        if(info != null) {
            path = info.getFilePath();
        }
        // path stays null when there is no photo at this index.
        ImageLoadTag.bind(holder.photoView, path);

        // 显示选择
        final ImageView cb = holder.checkView;
        // The check state is recomputed from selectedIds on every bind, so a recycled cell never
        // keeps another photo's mark.
        cb.setImageResource(info != null && selectedIds.contains(Long.toString(info.getTaskId()))
                ? R.drawable.choose_pic_check_on : R.drawable.choose_pic_check_off);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A removal tells the listener afterwards. An addition asks the listener first,
                // and nothing is added when no listener is set.
                String id = Long.toString(info.getTaskId());
                if(selectedIds.contains(id)) {
                    // 移除选择
                    selectedIds.remove(id);
                    cb.setImageResource(R.drawable.choose_pic_check_off);
                    if(listener != null) {
                        listener.onSelectionChanged();
                    }
                }else{
                    // 检测是否可加入选择
                    if(listener != null && listener.canAddSelection()) {
                        selectedIds.add(id);
                        cb.setImageResource(R.drawable.choose_pic_check_on);
                    }
                }
            }
        });

        // 打开详情页
        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent panoDIntent = new Intent(context, PanoDetailActivity.class);
                // The address is set on the listed photo object itself, so it keeps the preview
                // value after the detail page opens.
                info.setAddress("preview");
                panoDIntent.putExtra("model", info);

                context.startActivity(panoDIntent);
            }
        });

        // 调整view的大小为正方形
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams)view.getLayoutParams();
        // Cells without layout params get an itemSize square; cells that already have params keep
        // them as they are.
        if (lp == null) {
            lp = new AbsListView.LayoutParams(itemSize, itemSize);
        }
        view.setLayoutParams(lp);

        return view;
    }

    // 设置全部列表
    public void setPhotos(List<PhotoFileModel> lst) {
        synchronized (photos) {
            // Each earlier id removes at most one matching photo from the caller's own list before
            // the rest is copied in. For example, old ids 5 and 8 against photos 5, 6 and 8 leave
            // only 6.
            photos.clear();

            // 去除重复的图片
            if(lst != null) {
                for(int i = 0; i < oldIds.size(); ++ i) {
                    // 检测二重循环, 看有无重复的id
                    String id = oldIds.get(i);
                    if(id != null) {
                        for(int j = 0; j < lst.size(); ++ j){
                            PhotoFileModel info = lst.get(j);
                            if(info != null) {
                                String tmp = Long.toString(info.getTaskId());
                                if(id.equals(tmp)) {
                                    lst.remove(info);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            photos.addAll(lst);
        }
        notifyDataSetChanged();
    }

    // 获取全部已选择的照片的信息
    public List<UploadItem> getSelectedItems() {
        List<UploadItem> lst = new ArrayList<>();
        // Items follow selection order. An id with no matching photo is skipped, and each matched
        // photo must carry POI info because its fields are read without a check.
        synchronized (photos) {
            // 遍历所有选择的ID
            for(int i = 0; i < selectedIds.size(); ++ i) {
                String id = selectedIds.get(i);
                if(id != null) {
                    // 查找选择ID对应的文件
                    for(int j = 0; j < photos.size(); ++ j) {
                        PhotoFileModel info = photos.get(j);
                        if(info != null) {
                            String str = Long.toString(info.getTaskId());
                            if(id.equals(str)) {
                                // 得到一个选择的文件
                                UploadItem tmp = new UploadItem();
                                tmp.setTaskId(info.getTaskId());
                                tmp.setFilePath(info.getFilePath());

                                // poi信息
                                tmp.setPoiName(info.getPoiInfo().getName());
                                tmp.setPoiAddress(info.getPoiInfo().getAddress());
                                tmp.setLng(info.getPoiInfo().getLng());
                                tmp.setLat(info.getPoiInfo().getLat());
                                tmp.setComment(info.getPoiInfo().getComment());

                                lst.add(tmp);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return lst;
    }

    // 恢复
    public void resume() {
        loader.resume();
    }

    // 暂停
    public void pause() {
        // Called from the activity's onPause, and paired with resume from onResume.
        loader.pause();
    }

    // 注销
    public void destroy() {
        loader.release();
    }

    // View持有者
    private class ViewHolder {
        ImageView photoView = null;
        ImageView checkView = null;
    }
}
