/*
 * Shows one photo-shooting task fetched from PaiApi by job id and lets the user receive it, give
 * it up, upload photos for it and submit it. Each network callback only stores data or posts a
 * coded Message to uiHandler, and the handler then hides the loading state and updates views on
 * the main thread. Detail loads go through refreshUi and then applyTaskStatus, which switches
 * visibility, text and button states on the numeric task status. Receive and give-up results set
 * statusChanged and isReleased, and exitPage reads those flags to post an EventBus event carrying
 * the job id before finishing.
 */
package com.baidu.panocam.app.activity.task.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.common.util.NetworkUtil;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.detail.AlbumDetailActivity;
import com.baidu.panocam.app.activity.login.LoginActivity;
import com.baidu.panocam.app.activity.pic.ChoosePicActivity;
import com.baidu.panocam.app.activity.task.model.TaskDto;
import com.baidu.panocam.app.activity.task.mytask.MyTaskManager;
import com.baidu.panocam.app.event.PathHolder;
import com.baidu.panocam.app.event.UrlHolder;
import com.baidu.panocam.app.event.NameHolder;
import com.baidu.panocam.app.event.TitleHolder;
import com.baidu.panocam.app.view.InnerListView;
import com.baidu.panocam.app.view.dialog.LoadingDialog;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.util.MapLauncher;
import com.baidu.ui.meterial.view.TextViewMt;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONObject;

/**
 * Registered as the click listener for every clickable view in bindListeners, and onClick routes
 * clicks by view id.
 */
public class TaskDetailActivity extends BaseActivity implements View.OnClickListener {

    private View netErrorContainer;
    private TextViewMt backView;
    private Button netErrorButton;
    private TextViewMt receiveTaskView;
    private ScrollView scrollView;
    private TextView poiNameView;
    private TextView countdownView;
    private TextView auditStatusView;
    private TextView auditDescView;
    private TextView taskTypeView;
    private TextView shootCountView;
    private TextView integralRewardView;
    private TextView taskAddressView;
    private View bottomBar;
    private TextView commitButton;

    /**
     * Task id read from the launching Intent, and used as the key for every PaiApi call, EventBus
     * event and database update here; it stays null if the Intent carries no id extra.
     */
    private String jobId;

    /**
     * Starts as a fresh model so click handlers have an object to read before the first load, and
     * loadTaskDetail replaces it whole after each successful response.
     */
    private TaskDetailModel taskInfo = new TaskDetailModel();
    private View taskAddressContainer;
    private View shootDescView;
    private View shootDescExpandableView;
    private InnerListView uploadedPictureListView;
    private LoadingDialog loadingDialog;
    /**
     * Photo list taken from taskInfo in refreshUi, and read again by applyTaskStatus to choose
     * between the requirements panel and the uploaded-photo list.
     */
    private List<UploadedPhotoModel> taskPhotos;
    private Button uploadButton;
    private UploadedPhotoAdapter adapter;
    private TextView photoListTitleView;
    private View listTitleContainer;
    /**
     * Set by receive and release results and by statuses 1 and 9; exitPage uses it to choose which
     * event to post.
     */
    private boolean isReleased = false;
    private TextView gotoBaiduMapView;
    private TextView timeRequirementView;
    private TextView shootRequirementView;
    private TextView nameRequirementView;
    private TextView countRequirementView;
    /**
     * True once a receive or give-up succeeded on this screen, so exitPage posts an event only
     * when something changed.
     */
    private boolean statusChanged = false;

    /**
     * Created with the no-argument Handler constructor in a field initializer, so it is bound to
     * the main looper that builds the activity; network callbacks send codes here so that view
     * changes run on that thread. Codes 10x are successes and 20x are failures whose obj holds the
     * server's errmsg.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Runs for every code, so any result removes the loading dialog and restores the
            // content view in place of the error panel.
            hideLoading();
            if (msg.what == 101) {
                refreshUi();
            } else if (msg.what == 102) {
                statusChanged = true;
                isReleased = true;
                // 领取任务成功
                receiveTaskView.setText("");
                redDot.setVisibility(View.GONE);
                // Reloads the detail so the screen shows the status the server now reports after
                // receiving.
                loadTaskDetail();
            } else if (msg.what == 103) {
                statusChanged = true;
                // 释放任务成功
                isReleased = false;
                receiveTaskView.setText("");
                redDot.setVisibility(View.VISIBLE);
                loadTaskDetail();
                // A release also records the task in the local database on a worker thread.
                reportTaskViewInBackground();
            } else if (msg.what == 104) {
                // 提交成功
                commitButton.setEnabled(false);
                // Disabled straight away after a successful submit; the reload that follows runs
                // applyTaskStatus again, which sets the button's enabled state from the new
                // status.
                commitButton.setTextColor(getResources().getColor(R.color.txt_light_gray));
                loadTaskDetail();
                ToastUtil.show(TaskDetailActivity.this, "");
                NameHolder nameHolder=new NameHolder();
                nameHolder.name=jobId;
                // Posts a NameHolder carrying the job id; onEventMainThread(NameHolder) below also
                // reloads, if this object is registered with EventBus.
                EventBus.getDefault().post(nameHolder);
            } else if (msg.what == 201) {
                // 加载任务详情错误
                String errMsg = (String) msg.obj;
                ToastUtil.show(TaskDetailActivity.this, errMsg);
            } else if (msg.what == 202) {
                // 领取任务错误
                String errMsg = (String) msg.obj;
                ToastUtil.show(TaskDetailActivity.this, errMsg);
            } else if (msg.what == 203) {
                // 释放任务错误
                String errMsg = (String) msg.obj;
                ToastUtil.show(TaskDetailActivity.this, errMsg);
            } else if (msg.what == 204) {
                // 提交错误
                String errMsg = (String) msg.obj;
                ToastUtil.show(TaskDetailActivity.this, errMsg);
            }
        };
    };

    private ImageView redDot;

    /**
     * Tells other EventBus subscribers that this task was given up, using PathHolder's path field
     * to carry the job id.
     */
    private void postGiveUpEvent() {
        PathHolder holder = new PathHolder();
        holder.path = jobId;
        EventBus.getDefault().post(holder);
    }

    /**
     * Tells other EventBus subscribers that this task was received, using UrlHolder's url field to
     * carry the job id.
     */
    private void postReceiveEvent() {
        UrlHolder holder = new UrlHolder();
        holder.url = jobId;
        EventBus.getDefault().post(holder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.task_detail);
        // Views must be looked up first, because bindListeners and readIntent (which starts
        // loading) both use the view fields.
        initViews();
        bindListeners();
        readIntent();
    }

    private void initViews() {
        backView = (TextViewMt) findViewById(R.id.tvBack);
        receiveTaskView = (TextViewMt) findViewById(R.id.tvReceiveTask);
        redDot = (ImageView) findViewById(R.id.iconRedDot);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        poiNameView = (TextView) findViewById(R.id.tvPoiName);
        countdownView = (TextView) findViewById(R.id.tvCountdown);
        auditStatusView = (TextView) findViewById(R.id.tvAuditStatus);
        auditDescView = (TextView) findViewById(R.id.tvAuditDesc);
        taskTypeView = (TextView) findViewById(R.id.tvTaskType);
        shootCountView = (TextView) findViewById(R.id.tvShootCount);
        integralRewardView = (TextView) findViewById(R.id.tvIntegralReward);
        taskAddressContainer = findViewById(R.id.taskAddressContainer);
        taskAddressView = (TextView) findViewById(R.id.tvTaskAddress);
        shootDescView = findViewById(R.id.shootDescView);
        shootDescExpandableView = findViewById(R.id.shootDescExpandableView);
        // The four requirement texts are looked up inside the expandable panel, not in the whole
        // layout.
        timeRequirementView = (TextView) shootDescExpandableView.findViewById(R.id.tvTimeRequirement);
        shootRequirementView = (TextView) shootDescExpandableView.findViewById(R.id.tvShootRequirement);
        nameRequirementView = (TextView) shootDescExpandableView.findViewById(R.id.tvNameRequirement);
        countRequirementView = (TextView) shootDescExpandableView.findViewById(R.id.tvCountRequirement);
        listTitleContainer = findViewById(R.id.listTitleContainer);
        photoListTitleView = (TextView) findViewById(R.id.tvPhotoListTitle);
        gotoBaiduMapView = (TextView) findViewById(R.id.tvGotoBaiduMap);
        uploadedPictureListView = (InnerListView) findViewById(R.id.uploadedPictureListView);
        uploadButton = (Button) findViewById(R.id.btnUpload);
        commitButton = (TextView) findViewById(R.id.btnCommit);
        bottomBar = findViewById(R.id.bottomBar);
        netErrorContainer = findViewById(R.id.net_error_container);
        netErrorButton = (Button) netErrorContainer.findViewById(R.id.net_error_btn);
    }

    /**
     * Loads the detail only when a job id extra is present; otherwise the screen stays at its
     * layout defaults and no request is made.
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("jobId") || intent.hasExtra("")) {
                // Prefers the "jobId" extra when both keys are present.
                jobId = intent.getStringExtra(intent.hasExtra("jobId") ? "jobId" : "");
                loadTaskDetail();
            }
        }
    }

    private void bindListeners() {
        backView.setOnClickListener(this);
        receiveTaskView.setOnClickListener(this);
        taskAddressContainer.setOnClickListener(this);
        shootDescView.setOnClickListener(this);
        gotoBaiduMapView.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        netErrorButton.setOnClickListener(this);
        // A tap on any uploaded photo opens the album for the whole task; the clicked position is
        // not used.
        uploadedPictureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String paiuid = MyTaskManager.getInstance(TaskDetailActivity.this).getPaiUid();
                // With no stored pai uid the login state in MyTaskManager is reset and a toast is
                // shown instead of opening the album.
                if (TextUtils.isEmpty(paiuid)) {
                    MyTaskManager.getInstance(TaskDetailActivity.this).resetLogin();
                    ToastUtil.show(TaskDetailActivity.this, "");
                } else {
                    AlbumDetailActivity.startMyself(TaskDetailActivity.this, jobId, paiuid);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvBack:
                exitPage();
                break;
            case R.id.net_error_btn:
                loadTaskDetail();
                break;
            case R.id.tvReceiveTask:
                onReceiveClick();
                break;
            case R.id.taskAddressContainer:
                openMapActivity();
                break;
            case R.id.shootDescView:
                openShootDesc();
                break;
            case R.id.tvGotoBaiduMap:
                openBaiduMap();
                break;
            case R.id.btnUpload:
                openUploadPage();
                break;
            case R.id.btnCommit:
                commitTask();
                break;
        }
    }

    /**
     * Copies the freshly parsed taskInfo into the static views and then hands off to
     * applyTaskStatus for everything that depends on status.
     */
    private void refreshUi() {
        scrollView.smoothScrollTo(0, 0);
        poiNameView.setText(taskInfo.getTaskName());
        taskTypeView.setText(taskInfo.getTaskType());
        // Shown as a min-max range, for example 5 and 10 give "5-10".
        shootCountView.setText(taskInfo.getMinShootCount() + "-" + taskInfo.getMaxShootCount());
        // The reward range is each shoot-count bound times the points per photo: min 5, max 10 and
        // 2 points per photo give "10-20".
        integralRewardView.setText(taskInfo.getMinShootCount() * taskInfo.getIntegralPerPhoto() + "-" + taskInfo.getMaxShootCount() * taskInfo.getIntegralPerPhoto());
        taskAddressView.setText(taskInfo.getTaskAddress());

        taskPhotos = taskInfo.getUploadedPhotos();
        // A new adapter is built on every refresh; applyTaskStatus calls notifyDataSetChanged on
        // it, so this must run before that call.
        adapter = new UploadedPhotoAdapter(this, taskPhotos);
        uploadedPictureListView.setAdapter(adapter);

        applyTaskStatus(taskInfo.getTaskStatus());
    }

    /**
     * Checks connectivity first and shows the error panel at once when offline; the retry button
     * on that panel calls this again.
     */
    private void loadTaskDetail() {
        if (NetworkUtil.isNetworkAvailable(getApplication())) {
            showLoading();
            PaiApi.getInstance().getTaskDetail(jobId, new ResponseListener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // A missing errno counts as -1, so only an explicit 0 is treated as success.
                    int errno = response.optInt("errno", -1);
                    String errmsg = response.optString("errmsg");
                    if (errno == 0) {
                        TaskResponseParser parser = new TaskResponseParser(TaskDetailActivity.this);
                        // taskInfo is replaced inside the callback before code 101 is sent, so
                        // refreshUi reads the new model.
                        taskInfo = parser.parseResponse(response);
                        uiHandler.sendEmptyMessage(101);
                    } else {
                        Message msg = uiHandler.obtainMessage();
                        msg.what = 201;
                        msg.obj = errmsg;
                        uiHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    // Transport failures skip the handler and switch straight to the error panel;
                    // server-side errors (errno not 0) only show a toast through code 201.
                    showNetworkError();
                }
            });
        } else {
            showNetworkError();
        }
    }

    /**
     * Back button and system back both come here, so the change event is posted on either path;
     * with no change nothing is posted.
     */
    private void exitPage() {
        if (statusChanged) {
            if (isReleased) {
                postReceiveEvent();
            } else {
                postGiveUpEvent();
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    private void onReceiveClick() {
        int taskStatus = taskInfo.getTaskStatus();
        // The same title-bar button toggles: statuses 1 and 9 receive the task, and every other
        // status gives it up.
        if (taskStatus == 1 || taskStatus == 9) {
            receiveTask();
        } else {
            giveUpTask();
        }
    }

    private void openMapActivity() {
        Intent intent = new Intent(this, MapActivity.class);
        double latitude = taskInfo.getLatitude();
        double longitude = taskInfo.getLongitude();
        String taskName = taskInfo.getTaskName();
        String taskAddress = taskInfo.getTaskAddress();
        MapActivity.putLocationExtras(intent, latitude, longitude, taskName, taskAddress);
        startActivity(intent);
    }

    /**
     * Hands the task's pid and iid to MapLauncher; applyTaskStatus shows this link only for status
     * 10.
     */
    private void openBaiduMap() {
        String pid = taskInfo.getPid();
        String iid = taskInfo.getIid();
        MapLauncher.open(this, pid, iid);
    }

    /**
     * Builds the upload request for ChoosePicActivity with the number of photos still allowed.
     */
    private void openUploadPage() {
        TaskDto taskDto = new TaskDto();
        taskDto.setName(taskInfo.getTaskName());
        taskDto.setTaskId(jobId);
        // For statuses 2 and 3 the limits subtract photos already uploaded: min 5, max 10 and 3
        // uploaded give min 2 and max 7, and 6 uploaded give min 0, since the minimum is never set
        // below zero.
        if (taskInfo.getTaskStatus() == 2 || taskInfo.getTaskStatus() == 3) {
            if (taskInfo.getMinShootCount() < taskInfo.getUploadedCount()) {
                taskDto.setMinCount(0);
            } else {
                taskDto.setMinCount(taskInfo.getMinShootCount() - taskInfo.getUploadedCount());
            }
            taskDto.setMaxCount(taskInfo.getMaxShootCount() - taskInfo.getUploadedCount());
        } else if (taskInfo.getTaskStatus() == 8) {
            taskDto.setMinCount(taskInfo.getMinShootCount());
            taskDto.setMaxCount(taskInfo.getMaxShootCount());
        }

        taskDto.setAddress(taskInfo.getTaskAddress());
        ChoosePicActivity.start(this, taskDto);
    }

    /**
     * Called only from refreshUi, after taskPhotos and adapter are set. Each branch decides the
     * title button, countdown and audit texts, bottom bar and scroll view margins for one group of
     * statuses.
     */
    private void applyTaskStatus(int taskStatusCode) {
        scrollView.smoothScrollTo(0, 0);
        // A new MATCH_PARENT params object is used each time so the margins set below replace the
        // ones from an earlier status.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        switch (taskStatusCode) {
            case 1:
                // Status 1 clears isReleased and hides the bottom bar, so the scroll view fills
                // the screen with no bottom margin.
                isReleased = false;
                receiveTaskView.setVisibility(View.VISIBLE);
                receiveTaskView.setText("");
                countdownView.setVisibility(View.GONE);
                auditDescView.setVisibility(View.GONE);
                layoutParams.setMargins(0, 0, 0, 0);
                scrollView.setLayoutParams(layoutParams);
                bottomBar.setVisibility(View.GONE);
                break;
            case 2:
            case 3:
            case 8: // 不通过
                receiveTaskView.setVisibility(View.VISIBLE);
                receiveTaskView.setText("");
                countdownView.setVisibility(View.VISIBLE);
                countdownView.setText(taskInfo.getCountdownText());
                countdownView.setTextColor(getResources().getColor(R.color.txt_light_gray));

                bottomBar.setVisibility(View.VISIBLE);
                // The bottom margin leaves room for the now-visible bottom bar plus 20 pixels, so
                // the bar does not cover the end of the content.
                layoutParams.setMargins(0, 0, 0, bottomBar.getHeight() + 20);
                scrollView.setLayoutParams(layoutParams);
                if (taskStatusCode == 8) {
                    auditDescView.setVisibility(View.VISIBLE);
                    auditDescView.setText("" + taskInfo.getPassedCount() + "张，未满足要求");
                    // Status 8 also records the task in the local database each time it is shown.
                    reportTaskViewInBackground();
                } else {
                    auditDescView.setVisibility(View.GONE);
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
                receiveTaskView.setVisibility(View.GONE);
                layoutParams.setMargins(0, 0, 0, 0);
                scrollView.setLayoutParams(layoutParams);
                bottomBar.setVisibility(View.GONE);

                // Statuses 4 to 7 and 10 have no title button and no bottom bar; only 4, 5, 6 and
                // 10 change the countdown text, while 7 keeps the text from before.
                if (taskStatusCode == 4 || taskStatusCode == 5) {
                    countdownView.setVisibility(View.VISIBLE);
                    countdownView.setText("审核中，任务通过即发放积分");
                    countdownView.setTextColor(getResources().getColor(R.color.txt_light_gray));
                    auditDescView.setVisibility(View.GONE);
                } else if (taskStatusCode == 6 || taskStatusCode == 10) {
                    countdownView.setVisibility(View.VISIBLE);
                    // Points earned are passed photos times points per photo, for example 4 passed
                    // at 2 points each shows "8".
                    countdownView.setText("" + (taskInfo.getPassedCount() * taskInfo.getIntegralPerPhoto()));
                    countdownView.setTextColor(getResources().getColor(R.color.detail_txt_blue));
                    auditDescView.setText("" + taskInfo.getPassedCount() + "");
                    auditDescView.setVisibility(View.VISIBLE);
                }
                break;
            case 9: // 已释放
                // Status 9 sets isReleased, shows the title button again and hides the bottom bar,
                // but leaves the scroll view layout params as they were.
                isReleased = true;
                receiveTaskView.setVisibility(View.VISIBLE);
                receiveTaskView.setText("");
                countdownView.setVisibility(View.VISIBLE);
                countdownView.setText("7天内未完成任务，已释放至任务广场");
                countdownView.setTextColor(getResources().getColor(R.color.txt_light_gray));
                auditDescView.setVisibility(View.GONE);

                bottomBar.setVisibility(View.GONE);
                break;

        }
        // The status label is red only for status 8 and blue for every other status; the text
        // itself comes from TaskStatusText.
        if (taskInfo.getTaskStatus() == 8) {
            auditStatusView.setTextColor(getResources().getColor(R.color.txt_red));
        } else {
            auditStatusView.setTextColor(getResources().getColor(R.color.detail_txt_blue));
        }
        auditStatusView.setText(TaskStatusText.describeStatus(taskStatusCode));

        // Statuses other than 1 and 9 mean the user holds the task, so uploaded photos replace the
        // requirements panel once there is at least one.
        if (taskStatusCode != 1 && taskStatusCode != 9) {
            // 已领取的
            if (taskPhotos == null || taskPhotos.isEmpty()) {
                showShootRequirements();
            } else {
                // 显示已拍照片
                shootDescView.setVisibility(View.VISIBLE);
                shootDescExpandableView.setVisibility(View.GONE);

                listTitleContainer.setVisibility(View.VISIBLE);
                // The list title ends with the photo count, for example 3 photos end it with "3)".
                photoListTitleView.setText("" + taskPhotos.size() + ")");
                uploadedPictureListView.setVisibility(View.VISIBLE);
                // Safe to call here because refreshUi created adapter just before calling this
                // method.
                adapter.notifyDataSetChanged();
            }
        } else {
            // 未领取或已释放
            showShootRequirements();
        }

        // Submit is possible only for statuses 2, 3 and 8, and only when the photo count reaches
        // the minimum: min 5 and 5 photos enables it, 4 photos does not.
        if (taskStatusCode == 2 || taskStatusCode == 3 || taskStatusCode==8) {
            if (taskInfo.getPhotoCount() >= taskInfo.getMinShootCount()) {
                commitButton.setEnabled(true);
            } else {
                commitButton.setEnabled(false);
            }
        } else {
            commitButton.setEnabled(false);
        }

        if (taskStatusCode == 10) {
            gotoBaiduMapView.setVisibility(View.VISIBLE);
        } else {
            gotoBaiduMapView.setVisibility(View.GONE);
        }

        // The red dot shows only on status 1, in line with the codes 102 and 103 handlers that
        // hide and show it.
        if (taskStatusCode == 1) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.GONE);
        }
    }

    /**
     * Without a login the user gets a toast and the login page, and no request is sent.
     */
    private void receiveTask() {
        if (!ProfileManager.getInstance().checkLogin()) {
            ToastUtil.show(TaskDetailActivity.this, "");
            openLoginPage();
        } else {

            if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                showLoading();
                // The 0 is passed to receiveTask as given; success sends code 102 and a server
                // error sends 202 with the errmsg text.
                PaiApi.getInstance().receiveTask(jobId, 0, new ResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        int errno = response.optInt("errno", -1);
                        if (errno == 0) {
                            uiHandler.sendEmptyMessage(102);
                        } else {
                            Message msg = uiHandler.obtainMessage();
                            msg.what = 202;
                            msg.obj = response.optString("errmsg");
                            uiHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        showNetworkError();
                    }
                });
            } else {
                showNetworkError();
            }
        }
    }

    /**
     * Gives up the task with the same login and network checks as receiveTask; success sends code
     * 103.
     */
    private void giveUpTask() {
        if (!ProfileManager.getInstance().checkLogin()) {
            ToastUtil.show(TaskDetailActivity.this, "");
            openLoginPage();
        } else {

            if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                showLoading();
                PaiApi.getInstance().giveUpTask(jobId, new ResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        int errno = response.optInt("errno", -1);
                        if (errno == 0) {
                            uiHandler.sendEmptyMessage(103);
                        } else {
                            Message msg = uiHandler.obtainMessage();
                            msg.what = 203;
                            msg.obj = response.optString("errmsg");
                            uiHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // A transport failure here sends code 203 with no obj, unlike the other
                        // requests, which show the error panel.
                        uiHandler.sendEmptyMessage(203);
                    }
                });
            } else {
                showNetworkError();
            }
        }
    }

    /**
     * Opens a separate screen with the four requirement texts, reached from the collapsed
     * requirements row.
     */
    private void openShootDesc() {
        Intent intent = new Intent(this, ShowShootDescActivity.class);
        intent.putExtra(ShowShootDescActivity.EXTRA_TIME_REQUIREMENT, taskInfo.getTimeRequirement());
        intent.putExtra(ShowShootDescActivity.EXTRA_SHOOT_REQUIREMENT, taskInfo.getShootRequirement());
        intent.putExtra(ShowShootDescActivity.EXTRA_NAME_REQUIREMENT, taskInfo.getNameRequirement());
        intent.putExtra(ShowShootDescActivity.EXTRA_COUNT_REQUIREMENT, taskInfo.getCountRequirement());
        Logger.d("shootRequirement=" + taskInfo.getCountRequirement());
        startActivity(intent);
    }

    /**
     * Submits the user's uploaded photos for review after the same login and network checks;
     * success sends code 104 and a server error sends 204.
     */
    private void commitTask() {
        if (!ProfileManager.getInstance().checkLogin()) {
            ToastUtil.show(TaskDetailActivity.this, "");
            openLoginPage();
        } else {

            if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                showLoading();
                PaiApi.getInstance().commitCurrentUserTask(jobId, new ResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        int errno = response.optInt("errno", -1);
                        if (errno == 0) {
                            uiHandler.sendEmptyMessage(104);
                        } else {
                            Message msg = uiHandler.obtainMessage();
                            msg.what = 204;
                            msg.obj = response.optString("errmsg");
                            uiHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        showNetworkError();
                    }
                });
            } else {
                showNetworkError();
            }
        }
    }

    private void openLoginPage() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Besides hiding the dialog, this makes the content visible again, which reverses
     * showNetworkError.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
        scrollView.setVisibility(View.VISIBLE);
        netErrorContainer.setVisibility(View.GONE);
    }

    /**
     * Hides only the most recently created dialog, then swaps the content for the error panel with
     * its retry button.
     */
    private void showNetworkError() {
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
        scrollView.setVisibility(View.GONE);
        netErrorContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Used both before the task is taken and when a held task has no photos yet; it hides the
     * photo list and its title.
     */
    private void showShootRequirements() {
        // 显示拍摄要求
        shootDescView.setVisibility(View.GONE);
        shootDescExpandableView.setVisibility(View.VISIBLE);
        timeRequirementView.setText(taskInfo.getTimeRequirement());
        shootRequirementView.setText(taskInfo.getShootRequirement());
        nameRequirementView.setText(taskInfo.getNameRequirement());
        countRequirementView.setText(taskInfo.getCountRequirement());
        listTitleContainer.setVisibility(View.GONE);
        uploadedPictureListView.setVisibility(View.GONE);
    }

    private void showLoading() {
        // Each call creates and shows a new dialog, and loadingDialog keeps only the newest one.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
    }

    /**
     * EventBus calls methods with this name on the main thread for registered subscribers; a
     * NameHolder or a TitleHolder event reloads this task whatever the event holds.
     */
    public void onEventMainThread(NameHolder event) {
        loadTaskDetail();
    }
    public void onEventMainThread(TitleHolder event){
        loadTaskDetail();
    }

    /**
     * Runs the database update on a new thread so the UI thread is not blocked; nothing waits for
     * it or reads its result.
     */
    private void reportTaskViewInBackground() {
        new Thread(new Runnable() {
            public void run() {
                DatabaseManager.getInstance().updateTaskRecord(jobId);
            };
        }).start();
    }

}
