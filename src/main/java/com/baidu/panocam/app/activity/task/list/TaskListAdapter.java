/*
 * Backs a task ListView from an internal list, and every access to that list synchronizes on the
 * list object itself. setItems replaces the contents and appendItems extends them, while
 * removeMarked, updateItemState and removeByJobId drop or re-flag entries by task id; each then
 * calls notifyDataSetChanged. getView binds one TaskInfo per row and, depending on readOnly, shows
 * either a status label or an add/remove button that sends the task to the shared JobExecutor.
 * handleJobAction installs the executor callback, which toggles a loading view and passes job
 * results back into updateItemState.
 */
package com.baidu.panocam.app.activity.task.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.common.util.DensityUtil;
import com.baidu.util.Logger;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.login.LoginActivity;
import com.baidu.panocam.app.activity.task.TaskTypeHelper;
import com.baidu.panocam.app.activity.task.detail.TaskDetailActivity;
import com.baidu.panocam.app.activity.task.detail.TaskStatusText;
import com.baidu.panocam.app.activity.task.job.JobCallback;
import com.baidu.panocam.app.activity.task.job.JobExecutor;
import com.baidu.panocam.app.activity.task.model.TaskInfo;

import java.util.ArrayList;
import java.util.List;

public class TaskListAdapter extends BaseAdapter {

    /**
     * The list object doubles as the lock for every method here, so the field is only mutated in
     * place and never reassigned; a new list would split the locking.
     */
    private List<TaskInfo> taskList = new ArrayList<TaskInfo>();

    @Override
    public int getCount() {
        synchronized (taskList) {
            return taskList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns null instead of throwing for an out-of-range position, because the exception is
     * printed and swallowed; getView treats a null model as an empty row.
     */
    public TaskInfo getTaskAt(int position) {
        TaskInfo model = null;
        synchronized (taskList) {
            try {
                model = taskList.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return model;
        }
    }

    /**
     * One executor serves every row's button; its callback is installed only by handleJobAction.
     */
    private JobExecutor jobManager = new JobExecutor();

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        ViewHolder holder;
        // Inflation and view lookups happen only for a new row; a recycled row reuses the
        // ViewHolder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.task_lv_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.task_lv_item_tv_name);
            holder.commentView = (TextView) convertView.findViewById(R.id.task_lv_item_tv_comment);
            holder.iconView = (ImageView) convertView.findViewById(R.id.task_lv_item_icon);
            holder.distanceView = (TextView) convertView.findViewById(R.id.task_lv_item_tv_distance);
            holder.optionView = (ImageView) convertView.findViewById(R.id.task_lv_item_option);
            holder.stateView = (TextView) convertView.findViewById(R.id.tv_task_item_state);
            convertView.setTag(holder);
            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final TaskInfo model = getTaskAt(position);
        if (model != null) {
            holder.nameView.setText(model.getName());
            String desc = context.getResources().getString(R.string.task_desc);
            // The reward range is the per-unit reward times the min and max counts, so reward 5
            // with counts 2 to 4 fills task_desc with 10, 20, 2 and 4, in that order.
            final int minReward = model.getReward() * model.getMinCount();
            final int maxReward = model.getReward() * model.getMaxCount();
            desc = String.format(desc, minReward, maxReward, model.getMinCount(),
                    model.getMaxCount());
            holder.commentView.setText(desc);
            holder.iconView.setImageResource(TaskTypeHelper.getIconRes(model.getType()));
            // Read-only rows hide the distance and the option button, show the status label and
            // give the name a 10dp bottom and 20dp right margin.
            if (readOnly) {
                holder.distanceView.setVisibility(View.GONE);

                // The cast requires the name view's parent in task_lv_item to be a RelativeLayout.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.nameView
                        .getLayoutParams();
                layoutParams.bottomMargin = DensityUtil.dipToPx(context, 10.0F);
                layoutParams.rightMargin = DensityUtil.dipToPx(context, 20.0F);
                holder.nameView.setLayoutParams(layoutParams);

                holder.optionView.setVisibility(View.GONE);
                holder.stateView.setVisibility(View.VISIBLE);
                setStateText(holder.stateView,
                        model.getState());
            } else {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without a login the button only opens LoginActivity; with one, a taken
                        // task goes through start and an untaken one through startWithLevel with
                        // the task's level.
                        if (ProfileManager.getInstance().checkLogin()) {
                                if (model.isTaken()) {
                                    jobManager.start(model.getTaskId());
                                } else {
                                    jobManager.startWithLevel(model.getTaskId(), model
                                            .getLevel());
                                }
                        } else {
                            Intent intent = new Intent(context, LoginActivity.class);
                            context.startActivity(intent);
                        }
                    }
                };
                holder.optionView.setOnClickListener(listener);
                String distance = context.getResources().getString(R.string.task_distance);
                distance = String.format(distance,
                        model.getDistance());
                holder.distanceView.setText(distance);

                // The icon follows isTaken, remove for taken and add for untaken, which matches
                // the executor call the listener makes.
                if (model.isTaken()) {
                    holder.optionView.setImageResource(R.drawable.task_remove);
                } else {
                    holder.optionView.setImageResource(R.drawable.task_add);
                }
            }

            // Opens the detail screen with request code 0, the code the fragment's
            // onActivityResult checks; the cast requires the parent's context to be an Activity.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.print("" + model.getName());
                    Intent intent = new Intent(context, TaskDetailActivity.class);
                    intent.putExtra(
                            "", model.getTaskId());
                    ((Activity) context).startActivityForResult(intent, 0);
                }
            });
        } else {
            // Clearing the listener keeps a recycled view from opening the task it showed before.
            convertView.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * A null argument simply empties the list; otherwise the elements are copied in with addAll,
     * so later changes to the caller's list do not reach the adapter.
     */
    public void setItems(List<TaskInfo> lstTmp) {
        synchronized (taskList) {
            taskList.clear();
            if (lstTmp != null) {
                taskList.addAll(lstTmp);
            }
        }
        notifyDataSetChanged();
    }

    public void appendItems(List<TaskInfo> addData) {
        synchronized (taskList) {
            if (addData != null) {
                taskList.addAll(addData);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Package-private and only ever switched on; getView reads it on every bind, so the change
     * shows on the next redraw.
     */
    boolean readOnly = false;

    public void setReadOnly() {
        readOnly = true;
    }

    private void setStateText(TextView tv, int state) {
        tv.setText(TaskStatusText.describeStatus(state));
    }

    /* 移除已领取的项 */
    public void removeMarked() {
        // Decrementing i after a removal rechecks the slot the next element shifted into; with
        // taken items at 0 and 1, removing index 0 moves the second one to 0, and i-- makes the
        // loop visit 0 again.
        synchronized (taskList) {
            for (int i = 0; i < taskList.size(); i++) {
                TaskInfo info = taskList.get(i);
                if (info != null && info.isTaken()) {
                    taskList.remove(info);
                    i--;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Only the first row whose id matches is handled. In read-only mode an abandon (isReceive
     * false) removes that row and a take leaves it unchanged; otherwise the row's taken flag is
     * set to isReceive.
     */
    public void updateItemState(String jobId, boolean isReceive) {
        if (jobId == null)
            return;
        synchronized (taskList) {
            for (int i = 0; i < taskList.size(); i++) {
                TaskInfo info = taskList.get(i);
                if (info != null) {
                    String id = info.getTaskId();
                    if (jobId.equals(id)) {
                        if (readOnly) {
                            if (!isReceive) {
                                // 放弃任务后在内存中直接删除
                                taskList.remove(info);
                            }
                        } else {
                            info.setTaken(isReceive);
                        }
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    /**
     * A null view installs no callback. Success hides the view and passes the result to
     * updateItemState so the row's icon flips, while an error hides the view and shows a toast
     * only for a non-null message.
     */
    public void handleJobAction(final View cnLoading) {
        if (cnLoading != null) {
            final Context context = cnLoading.getContext();
            jobManager.setCallback(new JobCallback() {
                @Override
                public void onStart() {
                    cnLoading.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(String jobId, boolean isReceive) {
                    cnLoading.setVisibility(View.GONE);
                    updateItemState(jobId, isReceive);
                    if (isReceive) {
                        ToastUtil.show(context, "");
                    } else {
                        ToastUtil.show(context, "");
                    }
                }

                @Override
                public void onError(String errorMes) {
                    cnLoading.setVisibility(View.GONE);
                    if (errorMes != null) {
                        ToastUtil.show(context, errorMes);
                    }
                }
            });
        }
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    public class ViewHolder {
        TextView nameView = null;
        TextView commentView = null;
        ImageView iconView = null;
        ImageView optionView = null;
        TextView stateView = null;
        TextView distanceView = null;
    }

    /**
     * Linear scan using TextUtils.equals, so a null target matches a task whose id is null;
     * entries are dereferenced without a null check, so the list must hold no null items.
     */
    public TaskInfo findTaskByJobId(String targetJobid) {
        TaskInfo found = null;
        synchronized (taskList) {
            for (int i = 0; i < taskList.size(); i++) {
                found = taskList.get(i);
                String tempJobid = found.getTaskId();
                if (TextUtils.equals(tempJobid, targetJobid)) {
                    return found;
                }
            }
            found = null;
        }
        return found;
    }

    /**
     * The lookup and the removal take the lock separately. When no task matches, info is null,
     * remove(null) leaves a list without null entries unchanged and the list is refreshed anyway.
     */
    public void removeByJobId(String jobid) {
        TaskInfo info = findTaskByJobId(jobid);
        synchronized (taskList) {
            taskList.remove(info);
        }
        notifyDataSetChanged();
    }
}
