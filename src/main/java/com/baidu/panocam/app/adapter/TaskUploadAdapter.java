/*
 * Shows the photos of one upload as two expandable groups, built on demand from a shared list
 * whose items carry a numeric state: 0 waiting, 1 uploading, 2 uploaded, 3 failed. The upload code
 * drives it through onUploadStart, the per-photo calls keyed by task id, and onAllUploaded, each
 * of which updates states and asks the list to redraw. Thumbnails come from a ListImageLoader
 * bound to the list view, whose life follows the screen through onResume, onPause and onDestroy.
 */
package com.baidu.panocam.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.loader.ImageLoadTag;
import com.baidu.loader.ListImageLoader;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.task.model.UploadItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a task upload in two groups: those still to upload (waiting, uploading or
 * failed) and those uploaded. A photo that is not uploading can have its comment edited by a tap.
 */
public class TaskUploadAdapter extends BaseExpandableListAdapter {
    /**
     * Group 0 holds every photo whose state is not 2; group 1 holds the uploaded ones.
     */
    public static final int GROUP_0_GREET = 0;
    public static final int GROUP_1_UPLOADED = 1;

    private final Context context;
    /**
     * The list is shared with other code and locked on itself, and every loop over it here holds
     * that lock.
     */
    private final List<UploadItem> photos;
    private final ListImageLoader loader = new ListImageLoader();

    public TaskUploadAdapter(Context context, List<UploadItem> photos, ExpandableListView listView) {
        this.context = context;
        this.photos = photos;
        // Thumbnail size is 60 dp in pixels: at density 2.0 the loader gets 120 x 120.
        int size = (int) (60 * context.getResources().getDisplayMetrics().density);
        loader.setViewSize(size, size);
        loader.setVisibleRange(3, 10);
        loader.bindListView(listView, photos, new ListImageLoader.ItemCallback() {
            @Override
            public String getKey(Object entry) {
                // Keys images by file path, the same value getChildView binds to each row's image.
                return entry == null ? null : ((UploadItem) entry).getFilePath();
            }

            @Override
            public void onImageLoaded(ImageView iv) {
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                UploadItem item = getChild(group, child);
                // Waiting and failed photos open the comment editor; uploading and uploaded ones
                // do not.
                if (item != null && item.getState() != 1 && item.getState() != 2) {
                    editComment(item);
                }
                return true;
            }
        });
    }

    /**
     * Rebuilds the group from scratch on each call in the shared list's order, so positions shift
     * as photos change state, and every call walks the whole list.
     */
    private List<UploadItem> groupItems(int group) {
        List<UploadItem> lst = new ArrayList<UploadItem>();
        synchronized (photos) {
            for (UploadItem item : photos) {
                // The comparison pairs uploaded photos with group 1 and all others with group 0: a
                // state 3 photo asked about group 0 gives false == false, so it is kept.
                if ((item.getState() == 2) == (group == GROUP_1_UPLOADED)) {
                    lst.add(item);
                }
            }
        }
        return lst;
    }

    /**
     * Returns the first photo with that task id, or null when none matches, in which case setState
     * does nothing.
     */
    private UploadItem findByTaskId(long taskId) {
        synchronized (photos) {
            for (UploadItem item : photos) {
                if (item.getTaskId() == taskId) {
                    return item;
                }
            }
        }
        return null;
    }

    private void setState(long taskId, int state, String failMessage) {
        UploadItem item = findByTaskId(taskId);
        if (item != null) {
            item.setState(state);
            // A null message leaves any earlier failure text in place.
            if (failMessage != null) {
                item.setFailMessage(failMessage);
            }
            notifyDataSetChanged();
        }
    }

    private void editComment(final UploadItem item) {
        final EditText editText = new EditText(context);
        editText.setText(item.getComment());
        new AlertDialog.Builder(context).setTitle("编辑描述").setView(editText)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        item.editComment(editText.getText().toString().trim());
                        notifyDataSetChanged();
                    }
                }).show();
    }

    /** Every photo not yet uploaded goes back to waiting. */
    public void onUploadStart() {
        // Uploading and failed photos are reset to 0 as well, so a retry starts from a uniform
        // waiting group.
        synchronized (photos) {
            for (UploadItem item : photos) {
                if (item.getState() != 2) {
                    item.setState(0);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void onPhotoStart(long taskId) {
        setState(taskId, 1, null);
    }

    public void onPhotoSuccess(long taskId) {
        setState(taskId, 2, null);
    }

    public void onPhotoFailed(long taskId, String errMsg) {
        setState(taskId, 3, errMsg);
    }

    /** Called from the upload thread: the list is refreshed on the main thread. */
    public void onAllUploaded() {
        // A new main-looper handler is made for each call; the post makes the redraw run on the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public int getSuccessCount() {
        return groupItems(GROUP_1_UPLOADED).size();
    }

    public void onResume() {
        loader.resume();
    }

    public void onPause() {
        loader.pause();
    }

    public void onDestroy() {
        loader.release();
    }

    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupItems(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupItems(groupPosition);
    }

    @Override
    public UploadItem getChild(int groupPosition, int childPosition) {
        List<UploadItem> lst = groupItems(groupPosition);
        // Positions past the end give null, since the group can shrink between the list's calls;
        // every caller here checks for it.
        return childPosition < lst.size() ? lst.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        UploadItem item = getChild(groupPosition, childPosition);
        // -1 stands for a position with no photo.
        return item == null ? -1 : item.getTaskId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are task ids, but a photo moves between groups when its state changes, so positions
        // don't keep their ids.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_taskupload_list_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_taskupload_grouptitle)).setText(
                groupPosition == GROUP_1_UPLOADED ? "已上传" : "待上传");
        ((TextView) convertView.findViewById(R.id.tv_taskupload_groupnum)).setText(
                String.valueOf(getChildrenCount(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_taskupload_list_item, parent, false);
            // The loader tag and placeholder are attached once, when a row view is inflated;
            // recycled views keep them.
            ImageLoadTag.attach((ImageView) convertView.findViewById(R.id.iv_taskupload_photo), loader)
                    .setPlaceholder(R.drawable.choose_pic_default_icon);
        }
        UploadItem item = getChild(groupPosition, childPosition);
        if (item != null) {
            // Bound on every call so a recycled row shows this photo's file, not the previous one.
            ImageLoadTag.bind((ImageView) convertView.findViewById(R.id.iv_taskupload_photo), item.getFilePath());
            ((TextView) convertView.findViewById(R.id.tv_taskupload_poiname)).setText(item.getPoiName());
            String comment = TextUtils.isEmpty(item.getComment())
                    ? "点击添加描述" : item.getComment();
            // The state text is colored from the end of the comment plus two spaces: with the
            // 6-character hint, the span covers positions 8 to the end.
            SpannableStringBuilder text = new SpannableStringBuilder(comment + "  ");
            int start = text.length();
            text.append(item.getStateText());
            text.setSpan(new ForegroundColorSpan(item.getStateColor()), start, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) convertView.findViewById(R.id.tv_taskupload_describe_and_uploadstate)).setText(text);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
