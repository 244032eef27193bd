/*
 * Binds the uploaded photo list to list rows, each showing a thumbnail, the photo name and a
 * colored audit state. Rows reuse recycled views through a ViewHolder kept in the view's tag.
 * Thumbnails load from the network URL through ImageLoader. On a load error, the callback looks up
 * a local file in the database by the photo's pano id and decodes an 80 by 55 thumbnail from it
 * instead.
 */
package com.baidu.panocam.app.activity.task.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lib.imageloader.ImageLoader;
import com.baidu.imageloader.task.TaskCallback;
import com.baidu.imageloader.task.TaskError;
import com.baidu.panocam.R;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.util.BitmapUtil;

import java.util.List;

/**
 * 功能描述: 已上传图片列表
 */

public class UploadedPhotoAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, so changes to the caller's list show after the next refresh. A null list
     * gives zero rows.
     */
    private List<UploadedPhotoModel> photos = null;

    public UploadedPhotoAdapter(Context context, List<UploadedPhotoModel> photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos != null ? photos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return photos != null ? photos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder viewHolder;
        // A new row is inflated only when no recycled view is offered, with attach set to false so
        // the list view adds it itself.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_uploaded_picture, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.thumbnail = (ImageView) view.findViewById(R.id.imageView);
            viewHolder.panoName = (TextView) view.findViewById(R.id.tvPanoName);
            viewHolder.uploadState = (TextView) view.findViewById(R.id.tvUploadState);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // No null check is needed here because getCount returns 0 for a null list, so no row is
        // requested.
        final UploadedPhotoModel model = photos.get(position);
        String thumbImageURL = model.getThumbImageURL();
        ImageLoader.getInstance().displayImage(thumbImageURL, viewHolder.thumbnail, new TaskCallback<Bitmap>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Bitmap result) {

            }

            @Override
            public void onError(TaskError reason) {
                // 网络缩略图加载失败时，改用本地文件生成缩略图
                String panoId = model.getPanoId();
                // Without a local record for this pano id, the image view is left as the loader
                // left it.
                PhotoFileModel fileModel = DatabaseManager.getInstance().findTaskByPanoId(panoId);
                if (fileModel != null) {
                    Bitmap thumbnail = BitmapUtil.decodeThumbnail(fileModel.getFilePath(), 80, 55);
                    viewHolder.thumbnail.setImageBitmap(thumbnail);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onProgress(int percent) {

            }
        });
        viewHolder.panoName.setText(model.getName());
        // The base text from getAuditResultText is replaced for codes 0 to 2. Any other code keeps
        // the base text and the view's previous text color.
        viewHolder.uploadState.setText(model.getAuditResultText());
        int auditCode = model.getAuditCode();
        if (auditCode == 0) { //未审核
            viewHolder.uploadState.setText("");
            viewHolder.uploadState.setTextColor(context.getResources().getColor(R.color.txt_light_gray));
        } else if (auditCode == 1) { //审核通过
            viewHolder.uploadState.setText("");
            viewHolder.uploadState.setTextColor(context.getResources().getColor(R.color.detail_txt_blue));
        } else if (auditCode == 2) { //审核不通过
            // Rejected rows show the audit description in red.
            viewHolder.uploadState.setText("" + model.getAuditDesc());
            viewHolder.uploadState.setTextColor(context.getResources().getColor(R.color.txt_red));
        }
        return view;
    }

    class ViewHolder {
        ImageView thumbnail;
        TextView panoName;
        TextView uploadState;
    }
}
