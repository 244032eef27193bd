/*
 * Backs a list of panorama photo records, one row per record, and draws each row according to its
 * stitch state: in progress or retryable, failed, or finished with place details. Records come
 * from the database on a worker thread through loadPhotos, or through the add, remove and update
 * calls. They all change one shared list under its own lock. Each change ends in refresh, which
 * merges bursts of changes into a single notifyDataSetChanged on the handler's thread. Thumbnails
 * are loaded by a ListImageLoader bound to that same list. A single confirmation dialog, built
 * once, deletes retryable stitch tasks.
 */
package com.baidu.panocam.app.activity.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.common.util.DensityUtil;
import com.baidu.util.Logger;
import com.baidu.common.util.ParamSigner;
import com.baidu.loader.ImageLoadTag;
import com.baidu.loader.ListImageLoader;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.detail.PanoDetailActivity;
import com.baidu.panocam.app.activity.poi.edit.EditPoiActivity;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.activity.task.model.UploadItem;
import com.baidu.panocam.app.activity.theta.ThetaPreviewActivity;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.app.queue.restitch.ReStitchHelper;
import com.baidu.panocam.app.view.RoundProgressBar;
import com.baidu.panocam.app.view.dialog.DefaultDialog;
import com.baidu.panocam.app.view.loading.LdWaveView;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.util.BitmapUtil;
import com.baidu.common.util.AnimUtil;
import com.baidu.panocam.middleframe.util.StorageManager;
import com.baidu.ui.meterial.view.RelativeLayoutMt;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {
    private static final String TAG = AlbumAdapter.class.getSimpleName();
    private Context context;
    /**
     * Shared with imageLoader through bindListView, so this object must never be replaced, only
     * changed in place; the methods here lock on it.
     */
    private List<PhotoFileModel> photos = new ArrayList<PhotoFileModel>();
    private int itemWidth = 0;
    private int itemHeight = 0;

    /**
     * Built with no Looper argument, so it runs on the thread that created the adapter;
     * refreshTask and the loaded data are delivered there.
     */
    private Handler handler = new Handler();
    /**
     * Posted only through refresh, which first removes any copy still queued, so several changes
     * in a row give one notifyDataSetChanged.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    private ListImageLoader imageLoader = new ListImageLoader();

    /**
     * Built once and reused by every row; a row's delete button stores its task id in it with
     * showWithData before it is shown.
     */
    private DefaultDialog dialog = null;

    public AlbumAdapter(Context mContext, ListView lv) {
        context = mContext;

        // Row width is screen width minus 10dp converted to pixels, and height is half of that.
        // For example, a 1080 px screen at density 3 gives 1080 - 30 = 1050 by 525.
        itemWidth = ParamSigner.getScreenWidth() - DensityUtil.dip2px(mContext, 10.0F);
        itemHeight = itemWidth / 2;

        // Integer division, so a 1920 px tall screen with 525 px rows gives 3, a partly visible
        // row not counted.
        int visibleCount = ParamSigner.getScreenHeight() / itemHeight;

        ListImageLoader.ItemCallback callback = new ListImageLoader.ItemCallback() {
            @Override
            public void onImageLoaded(ImageView iv) {
                AnimUtil.adjustImage(iv);
            }

            @Override
            public String getKey(Object obj) {
                // The file path is the loader's cache key for a record; a null record gives a null
                // key.
                String url = null;
                if (null != obj) {
                    PhotoFileModel model = (PhotoFileModel) obj;
                    url = model.getFilePath();
                }

                return url;
            }
        };
        imageLoader.bindListView(lv, photos, callback);
        imageLoader.setViewSize(itemWidth, itemHeight);
        imageLoader.setVisibleRange(3, visibleCount);

        dialog = new DefaultDialog(mContext);

        DefaultDialog.ButtonInfo btnLeft = new DefaultDialog.ButtonInfo();
        btnLeft.text = "删除";
        btnLeft.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Holds the boxed task id that showWithData stored. When nothing was stored, only
                // the dismiss happens.
                Object obj = dialog.getData();
                if (null != obj) {
                    long taskId = (Long) obj;

                    ReStitchHelper.deleteTask(taskId);
                }

                dialog.dismiss();
            }
        };

        DefaultDialog.ButtonInfo btnRight = new DefaultDialog.ButtonInfo();
        btnRight.text = "取消";
        btnRight.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };

        // Gives the shared dialog its message and both buttons; the task id it acts on is supplied
        // later per row.
        dialog.showTwoButtons("确认要删除这张全景照片吗？", btnRight, btnLeft);
    }

    /**
     * Safe to call from any thread and any number of times; only one notifyDataSetChanged runs for
     * calls made before the handler gets to it.
     */
    public void refresh() {
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    public void loadPhotos() {
        Runnable runnable = new Runnable() {
            public void run() {
                // The database read runs on a new thread, so the thread that called loadPhotos is
                // not blocked.
                final List<PhotoFileModel> lstData = DatabaseManager.getInstance().loadAllTasks();
                // The list changes on handler's thread, where the list view reads it, and the list
                // view hears of it at once.
                handler.post(new Runnable() {
                    public void run() {
                        // setPhotos also queues refreshTask, so a second notifyDataSetChanged
                        // follows the immediate one.
                        setPhotos(lstData);
                        notifyDataSetChanged();
                    }
                });
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Copies the records into the existing list, not replacing it, so the image loader bound in
     * the constructor keeps seeing the current rows. A null argument just empties the list.
     */
    public void setPhotos(List<PhotoFileModel> lstData) {
        synchronized (photos) {
            photos.clear();
            if (null != lstData) {
                for (int i = 0; i < lstData.size(); i++) {
                    photos.add(lstData.get(i));
                }
            }
        }

        refresh();
    }

    /**
     * Removes the first element equal to model, using PhotoFileModel's equals. Nothing is redrawn
     * if no element matched.
     */
    public void removePhoto(PhotoFileModel model) {
        boolean cmd = false;

        synchronized (photos) {
            cmd = photos.remove(model);
        }

        if (cmd) {
            refresh();
        }
    }

    /**
     * Null entries are skipped. Only the first record with this task id is removed, and the loop
     * stops right after, so no index is read after the removal.
     */
    public void removePhotoByTask(long taskId) {
        boolean cmd = false;
        synchronized (photos) {
            for (int i = 0; i < photos.size(); i++) {
                PhotoFileModel model = photos.get(i);

                if (null == model) {
                    continue;
                }

                if (taskId == model.getTaskId()) {
                    cmd = photos.remove(model);
                    break;
                }
            }
        }

        if (cmd) {
            refresh();
        }
    }

    /**
     * A null model is ignored. Otherwise it goes to position 0, so it shows at the top.
     */
    public void addPhotoFirst(PhotoFileModel model) {
        if (null == model) {
            return;
        }

        synchronized (photos) {
            photos.add(0, model);
        }

        refresh();
    }

    /**
     * Changes the matching record's path in place. If no task matches, no refresh is queued.
     */
    public void updatePhotoPath(long taskId, String path) {

        synchronized (photos) {
            for (int i = 0; i < photos.size(); i++) {
                PhotoFileModel model = photos.get(i);

                if (model.getTaskId() == taskId) {
                    model.setFilePath(path);
                    refresh();
                    break;
                }
            }
        }

    }

    /**
     * Matches on PoiInfo id and copies the new values into the record's existing PoiInfo.
     * Afterwards info is set to null and serves as a found flag. For example, if no record's
     * PoiInfo id equals info's id, info stays non-null and nothing is redrawn.
     */
    public void updatePoiInfo(PoiInfo info) {
        if (null == info) {
            return;
        }

        synchronized (photos) {
            for (int i = 0; i < photos.size(); i++) {
                PhotoFileModel model = photos.get(i);
                PoiInfo tmpInfo = model.getPoiInfo();

                if (tmpInfo.getId() == info.getId()) {
                    tmpInfo.copyFrom(info);
                    info = null;
                    break;
                }
            }

            if (null == info) {
                refresh();
            }
        }
    }

    /**
     * Compares each record's PoiInfo id with the item's task id, and copies only the comment
     * across. It uses the same null-as-found flag as updatePoiInfo.
     */
    public void updateTaskInfo(UploadItem info) {
        if (null == info) {
            return;
        }

        synchronized (photos) {
            for (int i = 0; i < photos.size(); i++) {
                PhotoFileModel model = photos.get(i);
                PoiInfo tmpInfo = model.getPoiInfo();

                if (tmpInfo.getId() == info.getTaskId()) {
                    tmpInfo.setComment(info.getComment());
                    info = null;
                    break;
                }
            }

            if (null == info) {
                refresh();
            }
        }
    }

    /**
     * Returns the first record with this task id, or null when none matches.
     */
    public PhotoFileModel findPhoto(long taskid) {
        PhotoFileModel model = null;
        synchronized (photos) {
            for (int i = 0; i < photos.size(); i++) {
                if (taskid == photos.get(i).getTaskId()) {
                    model = photos.get(i);
                    break;
                }

            }
        }
        return model;
    }

    /**
     * Status 2 is the value getView draws as the failed row with a delete icon. refresh runs even
     * when no record matches.
     */
    public void markFailed(long taskId) {

        synchronized (photos) {

            for (int i = 0; i < photos.size(); i++) {
                PhotoFileModel model = photos.get(i);

                if (null == model) {
                    continue;
                }

                if (taskId == model.getTaskId()) {
                    model.setStitchStatus(2);
                    break;
                }
            }
        }

        refresh();
    }

    /**
     * Deletes the database row by task id first, then removes the record from the list, which
     * redraws the rows.
     */
    public void removeFailedPhoto(PhotoFileModel model) {
        Logger.log(TAG, " removeFailModel :" + model.getTaskId());
        DatabaseManager.getInstance().deleteById(model.getTaskId());
        removePhoto(model);
    }

    @Override
    public int getCount() {
        synchronized (photos) {
            return photos.size();
        }
    }

    @Override
    public Object getItem(int position) {
        synchronized (photos) {
            // photos is an ArrayList, so a position outside 0..size-1 throws
            // IndexOutOfBoundsException.
            return photos.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when records are added at the front or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated once and its child views are cached in a ViewHolder kept as the
        // tag. Recycled rows reuse the holder, so each branch below resets every visibility and
        // listener it relies on.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = View.inflate(context, R.layout.photo_item, null);

            holder.thumbnail = (ImageView) convertView
                    .findViewById(R.id.photo_item_photo);
            holder.maskLayout = (RelativeLayout) convertView
                    .findViewById(R.id.photo_item_mask);
            holder.maskLayout.setClickable(true);

            holder.restitchContainer = convertView.findViewById(R.id.photo_item_restitch_container);
            holder.restitchButton = convertView.findViewById(R.id.photo_item_btn_restitch);
            holder.restitchButton.setClickable(true);

            holder.deleteButton = convertView.findViewById(R.id.photo_item_btn_delete);
            holder.deleteButton.setClickable(true);

            holder.stitchingContainer = convertView.findViewById(R.id.photo_item_stitching_container);
            holder.maskProgress = (RoundProgressBar) convertView
                    .findViewById(R.id.photo_item_mask_progress);
            holder.waveView = (LdWaveView) convertView
                    .findViewById(R.id.photo_item_ld);
            holder.maskFinish = (ImageView) convertView
                    .findViewById(R.id.photo_item_mask_finish);
            // Keeps the layout's own finish image, because the failed branch swaps in a different
            // resource on this same recycled view.
            holder.finishDrawable = holder.maskFinish.getDrawable();

            holder.nameText = (TextView) convertView
                    .findViewById(R.id.photo_item_tv);
            holder.iconView = convertView
                    .findViewById(R.id.photo_item_icon_iv);
            holder.infoContainer = convertView
                    .findViewById(R.id.photo_item_info_container);
            holder.infoClickView = convertView
                    .findViewById(R.id.photo_item_info_click_view);

            convertView.setTag(holder);
            // Attaches the image loader to the thumbnail once per inflated row, with a placeholder
            // shown until a bitmap arrives.
            ImageLoadTag.attach(holder.thumbnail, imageLoader).setPlaceholder(R.drawable.listview_default_pic);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PhotoFileModel model = (PhotoFileModel) getItem(position);
        final PoiInfo info = null == model ? null : model.getPoiInfo();

        // The row click uses parent's context to start the detail screen, and does so only when
        // the stitch status is 0.
        if (convertView instanceof RelativeLayoutMt) {
            ((RelativeLayoutMt) convertView).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (null == model || null == parent) {
                        return;
                    }

                    final Context ct = parent.getContext();
                    if (null == ct
                            || model.getStitchStatus() != 0) {
                        return;
                    }

                    Intent panoDIntent = new Intent(context, PanoDetailActivity.class);
                    panoDIntent.putExtra("model", model);

                    ct.startActivity(panoDIntent);
                }
            });
        }

        // Status 1: stitching. If ReStitchHelper allows a retry for the task, the row shows retry
        // and delete buttons; otherwise it shows progress.
        if (model.getStitchStatus() == 1) {
            holder.maskLayout.setVisibility(View.VISIBLE);
            final long taskId = model.getTaskId();

            if (ReStitchHelper.canShowRetry(taskId)) {

                // get real stitch pic path
                model.setFilePath(ReStitchHelper.getStitchPath(taskId));

                ImageLoadTag.bind(holder.thumbnail, model.getFilePath());

                holder.stitchingContainer.setVisibility(View.GONE);
                holder.restitchContainer.setVisibility(View.VISIBLE);

                // restitch button
                holder.restitchButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The in-memory progress resets and the row redraws at once. The database
                        // row gets the same reset on a separate thread.
                        ReStitchHelper.allowRetry(taskId);
                        model.setProgress(0);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PhotoFileModel temp = DatabaseManager.getInstance().findTaskById(taskId);
                                temp.setProgress(0);
                                DatabaseManager.getInstance().updateTask(temp);

                            }
                        }).start();

                        refresh();
                    }
                });

                // delete button
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Stores this task id in the shared dialog; its delete button reads the id
                        // back and passes it to ReStitchHelper.deleteTask.
                        dialog.showWithData(Long.valueOf(taskId));
                    }
                });

            } else {
                holder.stitchingContainer.setVisibility(View.VISIBLE);
                holder.restitchContainer.setVisibility(View.GONE);

                // A selected record shows a bitmap read from the cache directory under the name
                // ThetaPreviewActivity.TAG, not its own file.
                if (model.isSelected()) {
                    holder.thumbnail.setImageBitmap(BitmapUtil.loadBitmap(StorageManager.getInstance().getCacheDir(), ThetaPreviewActivity.TAG));
                } else {
                    ImageLoadTag.bind(holder.thumbnail, model.getFilePath());
                }
                holder.maskLayout.setVisibility(View.VISIBLE);
                holder.maskProgress.setProgress(model.getProgress());
                // Progress is 0..100 while the wave view takes a fraction; for example, 40 becomes
                // 0.4.
                holder.waveView.setWaveProgress(model.getProgress() / 100.00f);

                if (model.getProgress() == 100) {
                    holder.maskProgress.setVisibility(View.GONE);
                    holder.waveView.setVisibility(View.GONE);

                    // Restores the drawable saved at inflation and clears any delete listener left
                    // by a failed row that used this view before.
                    holder.maskFinish.setImageDrawable(holder.finishDrawable);
                    holder.maskFinish.setOnClickListener(null);
                    holder.maskFinish.setVisibility(View.VISIBLE);

                } else {
                    holder.maskProgress.setVisibility(View.VISIBLE);
                    holder.waveView.setVisibility(View.VISIBLE);
                    holder.maskFinish.setVisibility(View.GONE);
                }
            }

            holder.infoClickView.setOnClickListener(null);
            holder.infoContainer.setVisibility(View.GONE);
        } else if (model.getStitchStatus() == 2) {
            ImageLoadTag.bind(holder.thumbnail, model.getFilePath());
            Logger.logMessage("AlbumAdapter合成失败状态：model.getFilePath=" + model.getFilePath());
            holder.infoContainer.setVisibility(View.GONE);

            holder.maskLayout.setVisibility(View.VISIBLE);
            holder.restitchContainer.setVisibility(View.GONE);
            holder.stitchingContainer.setVisibility(View.VISIBLE);
            holder.maskProgress.setVisibility(View.GONE);
            holder.waveView.setVisibility(View.GONE);

            holder.maskFinish.setVisibility(View.VISIBLE);
            holder.maskFinish.setImageResource(R.drawable.album_del_selector);

            holder.maskFinish.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The dialog has only a positive button; closing it any other way leaves the
                    // record in place.
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle("提示")
                            .setMessage("删除这条记录")
                            .setPositiveButton("删除",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            DatabaseManager.getInstance()
                                                    .deleteById(
                                                            model.getTaskId());
                                            removePhoto(model);

                                        }
                                    }).create();
                    dialog.show();
                }
            });

            holder.infoClickView.setOnClickListener(null);
        } else {
            // Any other status draws the finished row, with the mask hidden and place details
            // shown.
            ImageLoadTag.bind(holder.thumbnail, model.getFilePath());
            Logger.logMessage("AlbumAdapter合成成功状态：model.getFilePath=" + model.getFilePath());
            holder.infoContainer.setVisibility(View.VISIBLE);

            holder.maskLayout.setVisibility(View.GONE);

            if (info != null) {
                String name = info.getFullAddress();
                holder.nameText.setText(name);

                // When upload failed, the name is shown with no edit link, and the info area is
                // hidden if the name is null or empty.
                if (info.isUploadFailed()) {
                    holder.iconView.setVisibility(View.GONE);
                    holder.infoClickView.setOnClickListener(null);
                    holder.infoClickView.setVisibility(View.GONE);

                    if (name == null || name.isEmpty()) {
                        holder.infoContainer.setVisibility(View.GONE);
                    } else {
                        holder.infoContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.infoContainer.setVisibility(View.VISIBLE);
                    if (name != null && !name.isEmpty()) {
                        holder.iconView.setVisibility(View.GONE);
                        holder.infoClickView.setOnClickListener(null);
                        holder.infoClickView.setVisibility(View.GONE);
                    } else {
                        // With no place name, a hint text and icon are shown. Tapping opens
                        // EditPoiActivity, but only when the list's context is an Activity.
                        name = context.getString(R.string.album_lv_item_name_tip);
                        holder.nameText.setText(name);
                        holder.iconView.setVisibility(View.VISIBLE);

                        final PoiInfo info1 = info;

                        View.OnClickListener listener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (null != parent) {
                                    final Context tmpContext = parent.getContext();
                                    if (tmpContext instanceof Activity) {
                                        Activity activity = (Activity) tmpContext;
                                        EditPoiActivity.start(activity, info1, false);
                                    }
                                }
                            }
                        };

                        holder.infoClickView.setVisibility(View.VISIBLE);
                        holder.infoClickView.setOnClickListener(listener);
                    }
                }
            } else {
                holder.infoContainer.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
                holder.infoClickView.setOnClickListener(null);
            }
        }

        // Every row is forced to the size computed in the constructor, whatever the layout file
        // says.
        convertView
                .setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));

        return convertView;
    }

    /**
     * Pausing and resuming only forward to the image loader; row data keeps updating while loading
     * is paused.
     */
    public void pauseLoading() {
        imageLoader.pause();
    }

    public void resumeLoading() {
        imageLoader.resume();
    }

    /**
     * Frees the image loader and closes the shared dialog.
     */
    public void release() {
        imageLoader.release();
        dialog.dismiss();
    }

    /**
     * Cached child views of one inflated row, reused while the row is recycled.
     */
    static class ViewHolder {
        ImageView thumbnail;

        RelativeLayout maskLayout;

        View restitchContainer;
        View restitchButton;
        View deleteButton;

        View stitchingContainer;
        RoundProgressBar maskProgress;
        LdWaveView waveView;

        ImageView maskFinish;
        /**
         * The maskFinish drawable from the layout, used to undo the failed branch's image change.
         */
        Drawable finishDrawable;
        TextView nameText;
        View iconView;
        View infoContainer;
        View infoClickView;
    }
}
