/*
 * Lets the user pick photos for a task from the unprocessed photos stored for it, counting earlier
 * picks toward the task's limits. onCreate reads the task and any earlier UploadItems from the
 * intent, then loads photos on a background thread and hands them to PicGridAdapter on the main
 * thread. The adapter shares selectedIds and oldIds with this activity and asks a
 * SelectionListener before each new pick. The done button checks the combined count against the
 * task's min and max, then either returns the old and new items to the caller or opens
 * TaskUploadActivity with the new ones.
 */
package com.baidu.panocam.app.activity.pic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.task.model.TaskDto;
import com.baidu.panocam.app.activity.task.model.UploadItem;
import com.baidu.panocam.app.activity.task.upload.TaskUploadActivity;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.common.util.AnimUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChoosePicActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Filled and emptied by PicGridAdapter directly; holds task ids as strings.
     */
    private List<String> selectedIds = new ArrayList<>(); // 本次选择的照片id
    /**
     * Task ids of items picked earlier; they count toward the limits and are removed from the
     * grid.
     */
    private List<String> oldIds = new ArrayList<>();
    private PicGridAdapter picAdapter = null;
    private TaskDto taskDto = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_pic_page);

        // 获取任务信息
        taskDto = (TaskDto)getIntent().getParcelableExtra("");
        // Without a task, nothing is bound, so the screen stays empty and the done button does
        // nothing.
        if(taskDto != null) {
            // 预留已经选择的照片id,剩余的显示
            int oldNum = 0;
            List<UploadItem> lstOld = (List<UploadItem>)getIntent().getSerializableExtra("old");
            if (lstOld != null) {
                oldNum = lstOld.size();
                for (int i = 0; i < lstOld.size(); ++ i){
                    UploadItem info = lstOld.get(i);
                    // Ids are kept as decimal strings to match how the adapter compares photos.
                    String id = Long.toString(info.getTaskId());
                    oldIds.add(id);
                }
            }

            // 绑定文本
            int min = Math.max(0, taskDto.getMinCount() - oldNum);
            int max = Math.max(0, taskDto.getMaxCount() - oldNum);
            String tip = getResources().getString(R.string.choose_pic_tip);
            tip = String.format(tip, min, max);

            // 绑定显示
            TextView tvTip = (TextView)findViewById(R.id.choose_pic_buttom_bar_left_tv);
            tvTip.setText(tip);
            final TextView tvNum = (TextView)findViewById(R.id.choose_pic_num_tv);

            // 选择监听
            SelectionListener listener = new SelectionListener() {
                // 是否还选的进
                @Override
                public boolean canAddSelection() {
                    // Runs before the adapter adds the id, so the check and the shown count
                    // include the candidate. With max 9, 2 old and 6 selected, the pick is allowed
                    // and 9 is shown; with 7 selected it is refused and the count stays unchanged.
                    boolean canAdd = false;
                    if(taskDto != null) {
                        if(selectedIds.size() + oldIds.size() + 1 > taskDto.getMaxCount()) {
                            canAdd = false;
                        } else {
                            canAdd = true;
                            tvNum.setText(Integer.toString(selectedIds.size() + oldIds.size() + 1));
                            AnimUtil.bounceText(tvNum);
                        }
                    }
                    return canAdd;
                }

                // 刷新已选个数
                @Override
                public void onSelectionChanged() {
                    // Called only after a removal, so this shows the current total.
                    tvNum.setText(Integer.toString(selectedIds.size() + oldIds.size()));
                    AnimUtil.fadeIn(tvNum);
                }
            };

            // 绑定列表
            GridView gv = (GridView)findViewById(R.id.choose_pic_gv);
            picAdapter = new PicGridAdapter(gv, oldIds, selectedIds);
            picAdapter.setListener(listener);
            gv.setAdapter(picAdapter);

            // 异步加载内容
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 加载当前任务的全部数据
                    final List<PhotoFileModel> lst = DatabaseManager.getInstance().loadUnprocessedByJobId(taskDto.getTaskId());
                    Runnable rn = new Runnable() {
                        @Override
                        public void run() {
                            // 更新列表
                            picAdapter.setPhotos(lst);
                            // setPhotos removes earlier picks from lst itself, so the placeholder
                            // also appears when every stored photo was already chosen.
                            if (lst.size() == 0) {
                                findViewById(R.id.no_pic_container).setVisibility(View.VISIBLE);
                            }
                        }
                    };
                    handler.post(rn);
                }
            }).start();

            // 绑定按钮
            findViewById(R.id.topbar_back).setOnClickListener(this);
            findViewById(R.id.topbar_done).setOnClickListener(this);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // picAdapter stays null when no task was passed, which is why each lifecycle hook checks
        // it.
        if(picAdapter != null) {
            picAdapter.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(picAdapter != null) {
            picAdapter.resume();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(picAdapter != null) {
            picAdapter.destroy();
        }
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            switch (id) {
                case R.id.topbar_done:
                    if(taskDto != null) {
                        int min = taskDto.getMinCount();
                        int max = taskDto.getMaxCount();
                        // Here the full total is checked against the task's own limits, not the
                        // adjusted numbers in the tip: with min 3, 2 old and 0 new, the too-few
                        // tip is shown.
                        int num = selectedIds.size() + oldIds.size();

                        if(num < min) {
                            // 提示图片个数太少
                            String tip = getString(R.string.choose_pic_num_less_tip);
                            tip = String.format(tip, min);
                            ToastUtil.showTip(this, tip, true);
                            return;
                        }else if(num > max) {
                            // 提示图片个数太多
                            String tip = getString(R.string.choose_pic_num_more_tip);
                            tip = String.format(tip, max);
                            ToastUtil.showTip(this, tip, true);
                            return;
                        }

                        // 取出数据
                        boolean isResult = getIntent().getBooleanExtra("isResult", false);
                        // The earlier list is read again from the intent, so the caller gets back
                        // the same items it sent.
                        List<UploadItem> lst = (List<UploadItem>)getIntent().getSerializableExtra("old");
                        List<UploadItem> lstNow = picAdapter.getSelectedItems();


                        // startForResult sets isResult, so the caller receives both lists.
                        // Otherwise only the new picks go to the upload screen.
                        if(isResult) {
                            Intent it = new Intent();
                            it.putExtra("", taskDto);

                            // 携带回去的是上一个页面的列表和新的列表
                            it.putExtra("old", (Serializable)lst);
                            it.putExtra("now", (Serializable)lstNow);
                            setResult(Activity.RESULT_OK, it);
                            finish();
                        }else{
                            Intent it = new Intent(this, TaskUploadActivity.class);
                            it.putExtra("", taskDto);
                            it.putExtra("now", (Serializable)lstNow);
                            startActivity(it);
                            finish();
                        }
                    }
                    break;
                case R.id.topbar_back:
                    finish();
                    break;
            }
        }
    }

    /**
     * Opens the picker with no earlier items, so the done button moves on to TaskUploadActivity.
     */
    public static void start(Activity activity, TaskDto dto) {
        if(activity != null && dto != null) {
            Intent intent = new Intent(activity, ChoosePicActivity.class);
            intent.putExtra("", dto);
            activity.startActivity(intent);
        }
    }

    /**
     * Uses request code 0. The result carries the task, the earlier list under old and the new
     * picks under now.
     */
    public static void startForResult(Activity activity, TaskDto dto, List<UploadItem> lst) {
        if(activity != null && dto != null) {

            Intent intent = new Intent(activity, ChoosePicActivity.class);
            intent.putExtra("", dto);
            intent.putExtra("old", (Serializable)lst);
            intent.putExtra("isResult", true);

            activity.startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    // 选择的任务监听
    public interface SelectionListener {
        // 还可不可以选
        boolean canAddSelection();

        // 刷新已选个数
        void onSelectionChanged();
    }
}
