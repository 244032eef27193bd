/*
 * Shows a task's photos in an expandable list, uploads them through TaskUploader and lets the user
 * commit the task. Four state constants drive the UI. setState stores the state and posts it to
 * the Handler, and dispatchState then applies the matching view changes and, for STATE_UPLOADING,
 * starts the upload. TaskUploader reports back through UploadCallback, and its per-photo callbacks
 * are posted onto progressView so the views change on the UI thread. On destroy, photo comments
 * are saved and an EventBus event says whether the task was committed or only partly uploaded.
 */
package com.baidu.panocam.app.activity.task.upload;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.util.Logger;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.adapter.TaskUploadAdapter;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.pic.ChoosePicActivity;
import com.baidu.panocam.app.activity.task.model.TaskDto;
import com.baidu.panocam.app.activity.task.model.UploadItem;
import com.baidu.panocam.app.activity.task.mytask.TaskUploader;
import com.baidu.panocam.app.event.NameHolder;
import com.baidu.panocam.app.event.TitleHolder;
import com.baidu.panocam.app.view.dialog.DefaultDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务上传页面，传递进来dto和要上传的图片列表，然后显示出来。
 * 上传图片并展示上传的进度。
 */
public class TaskUploadActivity extends BaseActivity {
    private View successView;
    private TextView progressView;
    private View jobInfoView;
    private TaskDto taskDto;
    private List<UploadItem> photoList;
    private ProgressBar progressBar;
    private View backView;
    private View commitView;
    private View uploadView;
    private ExpandableListView listView;
    private TaskUploadAdapter adapter;
    private Context context;
    private TaskUploader uploadManager;
    private TextView addressView;
    private View addView;
    private TextView addPictureView;
    private TextView refreshView;
    DefaultDialog confirmDialog;
    /**
     * Holds one of the STATE_ constants and is read by the back and commit handlers. The retry
     * button assigns it directly instead of going through setState.
     */
    private int state;
    /**
     * 控制是否已经成功提交了
     */
    boolean finishedFlag = false;
    /**
     * Becomes true once any photo succeeds. Together with finishedFlag it decides which event
     * onDestroy posts.
     */
    boolean uploadedFlag = false;
    /**
     * The Handler is created with the activity, so it is bound to the main looper. dispatchState
     * therefore runs on the UI thread whichever thread calls setState.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dispatchState(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.layout_activity_taskupload);
        successView = findViewById(R.id.rl_taskupload_success);
        jobInfoView = findViewById(R.id.rl_taskupload_jobinfo);
        addressView = (TextView)findViewById(R.id.tv_taskupload_address);
        addPictureView = (TextView)findViewById(R.id.tv_taskupload_addpicture);
        refreshView = (TextView)findViewById(R.id.tv_taskupload_refresh_upload);
        progressView = (TextView)findViewById(R.id.tv_taskupload_progress);
        progressBar = (ProgressBar)findViewById(R.id.pb_taskupload_progressbar);
        addView = findViewById(R.id.iv_taskupload_add);
        backView  = findViewById(R.id.topbar_back);
        uploadView  = findViewById(R.id.topbar_upload);
        commitView  = findViewById(R.id.topbar_commit);
        listView = (ExpandableListView)findViewById(R.id.lv_taskupload_list);
        backView.setOnClickListener(toolbarListener);
        commitView.setOnClickListener(toolbarListener);
        uploadView.setOnClickListener(toolbarListener);
        refreshView.setOnClickListener(toolbarListener);
        addView.setOnClickListener(toolbarListener);
        addPictureView.setOnClickListener(toolbarListener);
        confirmDialog = new DefaultDialog(context);
        state = STATE_INITIAL;
        Intent intent = getIntent();
        // The intent data is read after every view is looked up, because loadIntentData fills
        // addressView, progressBar and listView.
        loadIntentData(intent);
        // setState only posts a message, so showInitialState runs after onCreate returns.
        setState(state);
        uploadManager = new TaskUploader(context);
        uploadManager.setListener(uploadListener);
    }
    
    /**
     * The message code is the state value itself. This lets dispatchState switch on msg.what
     * without a separate mapping.
     */
    private void setState(int newstate) {
        this.state = newstate;
        handler.sendEmptyMessage(state);
    }
    
    private void dispatchState(Message msg) {
        switch (msg.what) {
        case TaskUploadActivity.STATE_INITIAL:
            showInitialState();
            break;
        case TaskUploadActivity.STATE_UPLOADING:
            showUploadingState();
            // Upload starts only after the uploading layout is shown and the adapter has been
            // told, so the first progress callbacks find their views ready.
            uploadManager.startUpload(taskDto, photoList);
            break;
        case TaskUploadActivity.STATE_UPLOAD_COMPLETE_ALL:
            showPartialState();
            break;
        case TaskUploadActivity.STATE_UPLOAD_COMPLETE:
            showCompleteState();
            break;
        }
    }
    
    /**
     * 获取传递过来的任务和图片数据
     */
    private void loadIntentData(Intent intent) {
        if (intent != null) {
            taskDto = (TaskDto)intent.getParcelableExtra(intent.hasExtra("dto") ? "dto" : "");
            List<UploadItem> oldList = (List<UploadItem>)intent.getSerializableExtra("old");
            List<UploadItem> nowList = (List<UploadItem>)intent.getSerializableExtra("now");
            // A fresh list is built each time, holding the "old" items first and then the "now"
            // items. A missing list adds nothing.
            photoList = new ArrayList<UploadItem>();
            if (oldList != null) {
                photoList.addAll(oldList);
            }
            if (nowList != null) {
                photoList.addAll(nowList);
            }
            // photoList was just created and cannot be null here, so only taskDto decides whether
            // the adapter and list are set up.
            if (taskDto != null && photoList != null) {
                addressView.setText(taskDto.getName());
                // The bar's maximum equals the photo count, so setProgress(successNum) fills it
                // exactly when every photo succeeds.
                progressBar.setMax(photoList.size());
                adapter = new TaskUploadAdapter(context, photoList, listView);
                listView.setAdapter(adapter);
                listView.expandGroup(TaskUploadAdapter.GROUP_0_GREET);
                listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // Returning true consumes group clicks, so the groups stay as expanded in
                        // code and cannot be collapsed by tapping.
                        return true;
                    }
                });
            } else {
                Logger.log("传入的图片列表为空");
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only a RESULT_OK result replaces taskDto and photoList and rebuilds the adapter from
            // the returned extras.
            loadIntentData(data);
        }
    }
    
    private void showInitialState() {
        progressView.setVisibility(View.GONE);
        uploadView.setVisibility(View.VISIBLE);
        commitView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }
    
    private void showUploadingState() {
        progressView.setVisibility(View.VISIBLE);
        progressView.setText("(0/" + photoList.size()+")");
        uploadView.setVisibility(View.GONE);
        adapter.onUploadStart();
        listView.expandGroup(1);
        progressView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        addPictureView.setVisibility(View.GONE);
        addView.setVisibility(View.GONE);
    }
    
    private void showPartialState() {
        addPictureView.setVisibility(View.GONE);
        addView.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
        // The secondary progress marks how many photos had succeeded when the round ended. The
        // retry button clears it to 0.
        progressBar.setSecondaryProgress(progressBar.getProgress());
        commitView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetInvalidated();
    }
    
    private void showCompleteState() {
        commitView.setVisibility(View.VISIBLE);
        successView.setVisibility(View.VISIBLE);
    }
    
    /**
     * 是否所有图片都已经有了说明
     */
    private boolean allPhotosHaveInfo() {
        // An empty list gives true. The upload button checks for emptiness before calling this.
        boolean flag = true;
        int size = photoList.size();
        for (int i = 0; i < size; i++) {
            if (TextUtils.isEmpty(photoList.get(i).getComment())) {
                flag = false;
                break;
            }
        }
        return flag;
    }
    
    /**
     * 点击提交，部分图片未上传成功时先弹窗确认
     */
    private void onCommitClicked() {
        // This state is reached when fewer photos succeeded than the list holds, so committing
        // would drop the failed ones and is confirmed first.
        if (state == STATE_UPLOAD_COMPLETE_ALL) {
            cancelButton.text = "取消";
            cancelButton.listener = cancelListener;
            confirmButton.text = "提交";
            confirmButton.listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This listener does not dismiss the dialog itself. The activity finishes only
                    // through onCommitSuccess.
                    uploadManager.commitTask();
                }
            };
            confirmDialog.showTwoButtons("完成任务提交，放弃未上传成功的图片，完成整个任务的提交？", cancelButton,
                    confirmButton);
            confirmDialog.show();
        } else {
            uploadManager.commitTask();
        }
    }
    
    /**
     * 上传和提交过程的回调
     */
    TaskUploader.UploadCallback uploadListener = new TaskUploader.UploadCallback() {

        @Override
        public void onCommitSuccess() {
            finishedFlag = true;
            finish();
        }

        @Override
        public void onPhotoStart(final long taskId) {
            Logger.log("开始上传图片，taskid=" + taskId);
            progressView.post(new Runnable() {

                @Override
                public void run() {
                    adapter.onPhotoStart(taskId);
                }
            });
        }

        @Override
        public void onPhotoSuccess(final long taskId, final int successNum) {
            uploadedFlag = true;
            progressView.post(new Runnable() {

                @Override
                public void run() {
                    adapter.onPhotoSuccess(taskId);
                    progressBar.setProgress(successNum);
                    // Example: the second success out of five shows "(2/5)", with 2 in the
                    // highlight colour, and sets the bar to 2 of 5.
                    progressView.setText(Html.fromHtml("<font >(</font><font color=\"#3385ff\">" + successNum
                            + "</font><font >/" + photoList.size()+")</font>"));
                }
            });
        }

        @Override
        public void onPhotoFailed(final long taskId, final String errmsg) {
            progressView.post(new Runnable() {

                @Override
                public void run() {
                    adapter.onPhotoFailed(taskId, errmsg);
                }
            });
        }

        @Override
        public void onAllUploaded(int size) {
            // Example: with five photos, size 3 leads to STATE_UPLOAD_COMPLETE_ALL and the retry
            // view, while size 5 leads to STATE_UPLOAD_COMPLETE and the adapter's all-uploaded
            // display.
            if (size < photoList.size()) {
                setState(STATE_UPLOAD_COMPLETE_ALL);
            } else {
                setState(STATE_UPLOAD_COMPLETE);
                adapter.onAllUploaded();
            }
        }

        @Override
        public void onCommitFailed(final String errmsg) {
            // A failed commit only shows a toast. The state stays the same, so the user can press
            // commit again.
            ToastUtil.show(context, "提交失败：" + errmsg);
        }
    };
    
    private void onExitRequested() {
        // The upload is paused while the dialog is open. Cancel resumes it, while exit resets the
        // uploader and closes the page.
        if (state == STATE_UPLOADING) {
            cancelButton.text = "取消";
            cancelButton.listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    uploadManager.resumeUpload();
                    confirmDialog.dismiss();
                }
            };
            confirmButton.text = "退出";
            confirmButton.listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    uploadManager.resetUpload();
                    confirmDialog.dismiss();
                    finish();
                }
            };
            confirmDialog.showTwoButtons("已上传成功" + adapter.getSuccessCount() + "张全景了，确认退出此次上传？", cancelButton,
                    confirmButton);
            uploadManager.pauseUpload();
            confirmDialog.show();

        } else if (state == STATE_UPLOAD_COMPLETE_ALL) {
            // With no successful photo there is nothing to lose, so the page closes without
            // asking.
            if (adapter.getSuccessCount() < 1) {
                finish();
            } else {
                cancelButton.text = "取消";
                cancelButton.listener = cancelListener;
                confirmButton.text = "退出";
                confirmButton.listener = exitListener;
                confirmDialog.showTwoButtons("已上传成功" + adapter.getSuccessCount() + "张全景了，确认退出此次上传？", cancelButton,
                        confirmButton);
                confirmDialog.show();
            }
        } else if (state == STATE_UPLOAD_COMPLETE) {
            cancelButton.text = "取消";
            cancelButton.listener = cancelListener;
            confirmButton.text = "退出";
            confirmButton.listener = exitListener;
            confirmDialog.showTwoButtons("图片已经全部上传成功了，任务还没有提交，确认退出？", cancelButton,
                    confirmButton);
            confirmDialog.show();
        } else {
            // In the initial state nothing has been uploaded, so the page closes at once.
            confirmDialog.dismiss();
            finish();
        }
    }
    
    View.OnClickListener exitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            confirmDialog.dismiss();
            finish();
        }
    };
    View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            confirmDialog.dismiss();
        }
    };
    /**
     * These two ButtonInfo objects are shared by every dialog. Each path sets their text and
     * listener before showing, so they keep whatever was assigned last.
     */
    DefaultDialog.ButtonInfo cancelButton = new DefaultDialog.ButtonInfo();
    DefaultDialog.ButtonInfo confirmButton = new DefaultDialog.ButtonInfo();

    @Override
    public void onBackPressed() {
        onExitRequested();
    }

    @Override
    protected void onDestroy() {
        // Comments are saved on a background thread, and destruction does not wait for it.
        saveComments();
        // A successful commit posts NameHolder; otherwise, if at least one photo was uploaded,
        // TitleHolder is posted; if neither holds, no event is sent. Both carry the task id.
        if (finishedFlag) {
            postSuccessEvent();
        } else if (uploadedFlag) {
            postExitEvent();
        }
        adapter.onDestroy();
        super.onDestroy();
    }
    
    /**
     * 未提交任务就退出了页面，发送事件
     */
    private void postExitEvent() {
        TitleHolder event = new TitleHolder();
        event.title = taskDto.getTaskId();
        EventBus.getDefault().post(event);
    }
    
    /**
     * 任务提交成功，发送事件
     */
    private void postSuccessEvent() {
        NameHolder evnt = new NameHolder();
        evnt.name = taskDto.getTaskId();
        EventBus.getDefault().post(evnt);
    }
    
    /**
     * 检查并保存修改过的comment到数据库
     */
    private void saveComments() {
        Logger.log("检查是否需要保存comment到数据库");
        new Thread(new Runnable() {

            @Override
            public void run() {
                int size = photoList.size();
                for (int i = 0; i < size; i++) {
                    UploadItem tempPhotoInfo = photoList.get(i);
                    // saveIfDirty is called for every item, so the check for whether anything
                    // changed is left to UploadItem.
                    tempPhotoInfo.saveIfDirty();
                }
            }
        }).start();
    }
    
    /**
     * These values serve both as the stored state and as Handler message codes, so they must stay
     * distinct.
     */
    static final int STATE_INITIAL = 10;
    static final int STATE_UPLOADING = 11;
    static final int STATE_UPLOAD_COMPLETE_ALL = 12;
    static final int STATE_UPLOAD_COMPLETE = 13;
    
    View.OnClickListener toolbarListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.topbar_back:
                onExitRequested();
                break;
            case R.id.topbar_upload:
                // Upload needs at least one photo and a non-empty comment on every photo.
                if (photoList.size() < 1) {
                    ToastUtil.show(context, "没有图片可以上传，请添加图片");
                } else if (!allPhotosHaveInfo()) {
                    ToastUtil.show(context, "请编辑图片信息");
                } else {
                    setState(STATE_UPLOADING);
                }
                break;
            case R.id.topbar_commit:
                onCommitClicked();
                break;
            case R.id.tv_taskupload_addpicture:
            case R.id.iv_taskupload_add:
                ChoosePicActivity.startForResult(TaskUploadActivity.this, taskDto, photoList);
                break;
            case R.id.tv_taskupload_refresh_upload:
                // The state is assigned without setState, so dispatchState does not run and
                // startUpload is not called again. Only the failed photos are resent.
                state = STATE_UPLOADING;
                uploadManager.retryFailedPhotos();
                refreshView.setVisibility(View.GONE);
                progressBar.setSecondaryProgress(0);
                break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter's lifecycle follows the activity's resume and pause.
        adapter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.onPause();
    }
}
