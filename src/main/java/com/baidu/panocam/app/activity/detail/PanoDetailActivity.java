/*
 * Full-screen viewer for one panorama photo passed in the "model" intent extra. PanoDisplayView
 * renders its tiles using the start and offset angles stored with the photo. The top and bottom
 * bars offer back, share, delete or an edit menu, along with the POI title, comment and an
 * upload-state icon. Status, share and display results arrive as TextInfo events whose text names
 * the sender, and onEventMainThread routes them to handlers that update the stored status, icons,
 * bars and dialogs. Editing and uploading go through EditPoiActivity and return in
 * onActivityResult. Share toasts that arrive while paused are kept for the next onResume.
 */
package com.baidu.panocam.app.activity.detail;

import de.greenrobot.event.EventBus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.common.util.AnimUtil;
import com.baidu.common.util.NetworkUtil;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.login.LoginActivity;
import com.baidu.panocam.app.activity.poi.edit.EditPoiActivity;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.app.event.PoiHolder;
import com.baidu.panocam.app.event.TextHolder;
import com.baidu.panocam.app.event.TextInfo;
import com.baidu.panocam.app.event.TimestampHolder;
import com.baidu.panocam.app.presenter.ShareManager;
import com.baidu.panocam.app.presenter.TaskStatusTracker;
import com.baidu.panocam.app.view.ShareDialog;
import com.baidu.panocam.app.view.PulldownPopup;
import com.baidu.panocam.app.view.UploadDialog;
import com.baidu.panocam.app.view.pano3d.display.PanoDisplayView;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.share.ShareHelper;
import com.baidu.panocam.middleframe.util.MapLauncher;
import com.baidu.panocam.middleframe.util.StatLogger;
import com.baidu.panocam.middleframe.util.StorageManager;

public class PanoDetailActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Task id of the photo. A value of -1 hides the action buttons and the bottom bar in onCreate.
     */
    private long photoId;
    private String picPath;
    private PhotoFileModel photo;
    private PanoDisplayView displayView;
    private View mainView;
    private PulldownPopup popupMenu;
    private TextView backView;
    private View topBar;
    private View bottomBar;
    private View bottomInfoLayout;
    private ImageView shareButton;
    private ImageView moreButton;
    private TextView describeText;
    private TextView locationText;
    private ImageView uploadStateIcon;
    private TextView uploadStateText;
    private View denyTip;
    private TextView denyText;
    private View denyCancel;
    private PoiInfo currentPoi;
    /**
     * Prepares share URLs and sends shares. Its TextInfo events tagged ShareManager.TAG are
     * handled in handleShareEvent.
     */
    private ShareManager uploadManager;
    /**
     * Asked for the task's status, pano id, task photo id and reject state.
     */
    private TaskStatusTracker panoHelper;
    private ProgressDialog uploadProgress;
    /**
     * True between onResume and onPause. It decides whether a share result toasts at once or
     * waits.
     */
    private boolean isResumed;
    private ShareDialog panoramaDialog;
    private UploadDialog uploadDialog;
    /**
     * Set when a share result arrives while not resumed. pendingShareMsg holds its string
     * resource, and 0 means there is nothing to show.
     */
    private boolean hasPendingShare;
    private int pendingShareMsg;
    boolean isBarsHidden = false;//用来管理操作栏是否隐藏

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panodetail);
        getWindow().setBackgroundDrawable(null);
        photo = getIntent().getParcelableExtra("model");
        // Without the model there is nothing to display. The return stops the rest of setup, which
        // dereferences photo.
        if (photo == null) {
            finish();
            return;
        }

        picPath = photo.getFilePath();
        photoId = photo.getTaskId();
        displayView = (PanoDisplayView) findViewById(R.id.cam_display_glsurfaceview);

        // Angle order passed to loadTile: start X, offset X, start Y, offset Y.
        float[] aryDegree = new float[]{
                photo.getStartX(),
                photo.getOffsetX(),
                photo.getStartY(),
                photo.getOffsetY()};
        displayView.loadTile(photoId, picPath, aryDegree);

        mainView = findViewById(R.id.panodetail_main);
        uploadStateIcon = (ImageView) findViewById(R.id.iv_panodetail_uploadstate);
        uploadStateText = (TextView) findViewById(R.id.tv_panodetail_state);
        topBar = findViewById(R.id.panodetail_top);
        bottomBar = findViewById(R.id.panodetail_bottom);
        bottomInfoLayout = findViewById(R.id.rl_panodetail_bottom);
        denyTip = findViewById(R.id.panodetail_deny_tip);
        denyCancel = findViewById(R.id.panodetail_deny_cancle);
        backView = (TextView) findViewById(R.id.panodetail_top_back);
        describeText = (TextView) findViewById(R.id.tv_panodetail_describe);
        locationText = (TextView) findViewById(R.id.tv_panodetail_location);
        denyText = (TextView) findViewById(R.id.panodetail_deny_tv);
        shareButton = (ImageView) findViewById(R.id.panodetail_top_share);
        moreButton = (ImageView) findViewById(R.id.panodetail_top_more);
        View btnDel = findViewById(R.id.panodetail_top_delete);

        backView.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        uploadStateIcon.setOnClickListener(this);
        denyCancel.setOnClickListener(this);
        btnDel.setOnClickListener(this);

        boolean isFromTaskDetail = false;

        // Upload-failed photos and previews get the delete button in place of the more menu.
        // Otherwise the menu, which also offers delete, is shown.
        boolean showMoreBtn = true;
        if (photo != null) {
            if (!photo.getPoiInfo().isUploadFailed()) {
                showMoreBtn = true;
            } else {
                showMoreBtn = false;
            }
            String from = photo.getAddress();
            // A photo whose address is "preview" is treated as coming from task detail. It skips
            // the status query, and its upload, share and delete controls are hidden further down.
            if ("preview".equals(from)) {
                showMoreBtn = false;
                isFromTaskDetail = true;
            }

        }
        if (showMoreBtn) {
            btnDel.setVisibility(View.INVISIBLE);
            moreButton.setVisibility(View.VISIBLE);
        } else {
            btnDel.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.INVISIBLE);
        }

        ShareHelper.share("", 1, false);


        // 设置无图片时的操作栏
        if (photoId == -1) {
            backView.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }

        // The dialog gets a reload callback that re-runs the status query.
        uploadDialog = new UploadDialog(PanoDetailActivity.this, photo, new
                ReloadListenerImpl());
        uploadManager = new ShareManager(this);
        panoHelper = new TaskStatusTracker(this);
        if (isFromTaskDetail == false) {
            loadPanoInfo();
        } else {
            uploadStateIcon.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            btnDel.setVisibility(View.GONE);
        }
    }

    private void loadPanoInfo() {
        // The status query runs only for photos whose POI info was actually shown.
        if (bindPoiInfo()) {
            loadPanoDetail();
        }
    }

    /**
     * Fills the bottom info from the POI and returns true only when something was shown.
     * Upload-failed photos hide the whole bottom bar, and a POI with neither title nor comment
     * hides just the info row. It is called again after an edit returns.
     */
    private boolean bindPoiInfo() {
        boolean bound = false;
        if (photo.getPoiInfo().isUploadFailed()) {
            bottomBar.setVisibility(View.GONE);
        } else {
            String location = photo.getPoiInfo().getTitle();
            String describe = photo.getPoiInfo().getComment();
            if (TextUtils.isEmpty(location) && TextUtils.isEmpty(describe)) {
                bottomInfoLayout.setVisibility(View.GONE);
            } else {
                int lastState = photo.getPoiInfo().getStatus();
                updateUploadIcon(lastState);
                bottomInfoLayout.setVisibility(View.VISIBLE);
                locationText.setText(location);
                describeText.setText(describe);
                bound = true;
            }
        }
        return bound;
    }

    private void loadPanoDetail() {
        // The answer is handled by handleUploadEvent for TextInfo events tagged
        // TaskStatusTracker.TAG.
        panoHelper.queryTaskStatus(photoId);
    }

    /**
     * Builds the pull-down menu once and reuses it. Each row's position is read from its tag under
     * id_root_layout: 0 opens the editor and 1 asks to delete. Dismissing restores the more icon
     * that showMoreMenu switched to pressed.
     */
    private void ensurePopupMenu() {
        if (popupMenu == null) {
            View popView = getLayoutInflater().inflate(R.layout
                    .pulldown_list_layout, null);
            popupMenu = new PulldownPopup(this, popView, topBar);

            View.OnClickListener popWindowClickLis = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag(R.id.id_root_layout);
                    popupMenu.dismiss();
                    if (pos == 0) {
                        openEditPoi();
                    } else if (pos == 1) {
                        showDeleteDialog();
                    }
                }
            };
            popupMenu.setOnItemClickListener(popWindowClickLis);
            PopupWindow.OnDismissListener popWindowDismissLis = new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    moreButton.setImageResource(R.drawable
                            .panodetail_more);
                }
            };
            popupMenu.setOnDismissListener(popWindowDismissLis);
        }
    }

    private void openEditPoi() {
        if (photo != null) {
            // startUpload opens the same editor, but with true as the last argument.
            EditPoiActivity.start(this, photo.getPoiInfo(), false);
        }
    }

    /**
     * After confirmation, the database row is removed and a TimestampHolder carrying photoId is
     * posted only if the file itself was deleted. The screen closes in either case.
     */
    private void showDeleteDialog() {
        DialogInterface.OnClickListener deleteDialogLis = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ShareHelper.share("", 1, false);
                if (StorageManager.getInstance().deletePath(picPath)) {
                    DatabaseManager.getInstance().deleteByFilePath(picPath);
                    TimestampHolder event = new TimestampHolder();
                    event.timestamp = photoId;
                    EventBus.getDefault().post(event);
                }
                finish();
            }
        };
        new AlertDialog.Builder(this).setTitle("").setMessage("删除这张照片?")
                .setPositiveButton("", deleteDialogLis)
                .setNegativeButton("", null)
                .show();
    }

    /**
     * Acts on the stored POI status. -1 and 0 log a stat event and start the upload flow; 3, 5 and
     * 8 do nothing; 10 passes the pano id and this task's photo id to MapLauncher.open; any other
     * value is toasted as its number.
     */
    private void onUploadStateClick() {
        int state = photo.getPoiInfo().getStatus();
        switch (state) {
            case -1:
            case 0:
                //统计点，用户点击上传
                StatLogger.logEvent(this, "PanoUgcPage.UploadClicked");
                startUpload();
                break;
            case 3:
            case 5:
            case 8:
                break;
            case 10:
                String panoid = panoHelper.getPanoId();
                String iid = panoHelper.getTaskPhotoId(photo.getTaskId());
                MapLauncher.open(this, panoid, iid);
                break;
            default:
                ToastUtil.showText(PanoDetailActivity.this, "" + state);
                break;
        }
    }

    private void openLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * Checks in order: network (toast if offline), then login (open LoginActivity if not logged
     * in), then opens the POI editor with true as the last flag. The result returns to
     * onActivityResult, where a needUpload extra starts the upload. If photo is null, it is
     * reloaded from the database by id.
     */
    private void startUpload() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showRes(this,
                    R.string.upload_network_fail);
        } else if (!ProfileManager.getInstance().checkLogin()) {
            openLogin(this);
        } else {
            if (photo == null) {
                photo = DatabaseManager.getInstance().findTaskById(photoId);
            }

            EditPoiActivity.start(this, photo.getPoiInfo(), true);
        }
    }

    private void refreshPhotoInfo() {
        uploadDialog.startUpload();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.panodetail_top_back:
                finish();
                break;
            case R.id.panodetail_top_more:
                showMoreMenu();
                break;
            case R.id.panodetail_top_delete:
                showDeleteDialog();
                break;
            case R.id.panodetail_top_share:
                onShareClick();
                break;
            case R.id.panodetail_deny_cancle:
                onDenyCancel();
                break;
            case R.id.iv_panodetail_uploadstate:
                onUploadStateClick();
                break;
            default:
                break;
        }
    }

    private void showMoreMenu() {
        ensurePopupMenu();
        popupMenu.show();
        moreButton.setImageResource(R.drawable
                .panodetail_more_pressed);
    }

    /**
     * If prepareShareUrl returns true, the share dialog opens directly. Otherwise a single reused
     * progress dialog is shown and stays until handleExportEvent receives a count of 1 or -1. The
     * isShowing check keeps repeated taps from showing it twice.
     */
    private void onShareClick() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showText(this, "");
            return;
        }
        if (uploadManager.prepareShareUrl(picPath, photoId)) {
            showShareDialog();
        } else {
            if (uploadProgress == null) {
                uploadProgress = new ProgressDialog(this);
                uploadProgress.setMessage("正在上传图片..");
                uploadProgress.setCancelable(true);
                uploadProgress.setCanceledOnTouchOutside(false);
            }
            if (!uploadProgress.isShowing()) {
                uploadProgress.show();
            }
        }
    }

    /**
     * Created once and reused for every share.
     */
    private void showShareDialog() {
        if (panoramaDialog == null) {
            panoramaDialog = new ShareDialog(this, ShareDialog.ShareType.PANORAMA);
            panoramaDialog.setCanceledOnTouchOutside(false);
        }
        panoramaDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        if (displayView != null) {
            displayView.onResume();
        }

        // Shows a share result that arrived while paused. A stored 0 only clears the flag.
        if (hasPendingShare) {
            if (pendingShareMsg != 0) {
                ToastUtil.showRes(this, pendingShareMsg);
            }
            hasPendingShare = false;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (displayView != null) {
            displayView.onPause();
        }
        isResumed = false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (panoramaDialog != null) {
            panoramaDialog.dismiss();
            panoramaDialog = null;
        }
        // Setting displayView to null makes any later onResume or onPause call skip it.
        if (displayView != null) {
            displayView.releaseEngine();
            displayView = null;
        }
        // The upload dialog listens on the bus for this screen only.
        if (uploadDialog != null) {
            EventBus.getDefault().unregister(uploadDialog);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When no PoiInfo comes back, only the needUpload check below runs.
        PoiInfo info = PoiInfo.fromActivityResult(requestCode, resultCode,
                data);
        if (info != null) {
            currentPoi = photo.getPoiInfo();
            // The edit is applied and broadcast as a PoiHolder only when it belongs to this
            // photo's POI. The bottom info is rebuilt either way.
            if (currentPoi.getId() == info.getId()) {
                applyPoiInfo(info);
                PoiHolder editEvent = new PoiHolder();
                editEvent.poi = info;
                EventBus.getDefault().post(editEvent);
            }
            bindPoiInfo();
        }
        if (data != null) {
            if (data.getBooleanExtra("needUpload", false)) {
                refreshPhotoInfo();
            }
        }
    }

    /**
     * Copies into the existing PoiInfo instead of replacing it, so photo keeps the same object.
     * The updated photo is then handed to the upload dialog.
     */
    private void applyPoiInfo(PoiInfo info) {
        photo.getPoiInfo().copyFrom(info);
        uploadDialog.setPhotoFile(photo);
    }

    /**
     * Text entered in the share dialog. The dialog closes, and the share is sent with the view's
     * current angles and this photo's file. This relies on panoramaDialog having been created by
     * showShareDialog.
     */
    public void onEventMainThread(TextHolder event) {
        panoramaDialog.dismissWithAnimation();
        uploadManager.setCameraPose(displayView.getAngles());
        uploadManager.setImageFilePath(photo.getFilePath());
        uploadManager.share(event.text, ShareManager.ShareType.PANORAMA_PHOTO);
    }

    @Override
    public void onEventMainThread(TextInfo event) {
        // The text field names the sender, and size and count carry that sender's codes. Events
        // with any other text are ignored.
        if (event.text.contentEquals(ShareManager.TAG)) {
            handleShareEvent(event);
        } else if (event.text.contentEquals(TaskStatusTracker.TAG)) {
            handleUploadEvent(event);
        } else if (event.text.contentEquals("DisplayViewListener")) {
            handleDisplayEvent(event);
        }

    }

    /**
     * Only -1, 3, 5, 8 and 10 are written into the POI status. Other codes, including 0, leave it
     * unchanged, although updateUploadIcon still receives them.
     */
    private void applyUploadState(int event) {
        switch (event) {
            case -1:
            case 3:
            case 5:
            case 8:
            case 10:
                photo.getPoiInfo().setStatus(event);
                break;
            default:
                break;
        }
    }

    /**
     * 显示或隐藏操作栏
     */
    private void handleDisplayEvent(TextInfo event) {
        // size 0 toggles the bars, 1 always hides them, and any other value is ignored.
        switch (event.size) {
            case 0:
                if (isBarsHidden) {
                    showBars();
                } else {
                    hideBars();
                }
                break;
            case 1:
                hideBars();
                break;
        }
    }

    private void hideBars() {
        // The flag check keeps a second hide from replaying the out animations.
        if (!isBarsHidden) {
            isBarsHidden = true;
            topBar.startAnimation(AnimUtil.topOut(PanoDetailActivity.this));
            topBar.setVisibility(View.GONE);
            bottomBar.startAnimation(AnimUtil.bottomOut(PanoDetailActivity.this));
            bottomBar.setVisibility(View.GONE);

        }
    }

    /**
     * 显示各种栏
     */
    private void showBars() {
        if (isBarsHidden) {
            isBarsHidden = false;
            topBar.startAnimation(AnimUtil.topIn(PanoDetailActivity.this));
            topBar.setVisibility(View.VISIBLE);
            // 无效数据时不显示底栏
            if (!photo.getPoiInfo().isUploadFailed()) {
                bottomBar.startAnimation(AnimUtil.bottomIn(PanoDetailActivity.this));
                bottomBar.setVisibility(View.VISIBLE);
            }

        }
    }


    private void handleUploadEvent(TextInfo event) {
        // The state is stored before the icon is redrawn, so a later tap on the icon acts on the
        // new state.
        int state = event.size;
        applyUploadState(state);
        updateUploadIcon(state);
    }

    /**
     * Codes with no case here, such as 0, leave the icon and text as they were. Code 8 hides both
     * and may show the reject tip.
     */
    private void updateUploadIcon(int state) {
        switch (state) {
            case -1:
                uploadStateText.setVisibility(View.GONE);
                uploadStateIcon.setImageResource(R.drawable.upload_upload);
                uploadStateIcon.setVisibility(View.VISIBLE);
                break;
            case 3:
                uploadStateText.setVisibility(View.VISIBLE);
                uploadStateText.setText("");
                uploadStateIcon.setImageResource(R.drawable.upload_verifying);
                uploadStateIcon.setVisibility(View.VISIBLE);
                break;
            case 5:
                uploadStateText.setVisibility(View.VISIBLE);
                uploadStateText.setText("");
                uploadStateIcon.setImageResource(R.drawable.upload_verifying);
                uploadStateIcon.setVisibility(View.VISIBLE);
                break;
            case 10:
                uploadStateText.setVisibility(View.GONE);
                uploadStateIcon.setImageResource(R.drawable.upload_pass);
                uploadStateIcon.setVisibility(View.VISIBLE);
                break;
            case 8:
                uploadStateText.setVisibility(View.GONE);
                uploadStateIcon.setVisibility(View.GONE);
                showRejectTip();
                break;
            default:
                break;
        }
    }

    private void showRejectTip() {
        // Shown only when isNotUploaded is true for this task, with a message that joins the POI
        // title and comment. It is posted 300 ms later through the icon view, so it runs on the UI
        // thread.
        if (panoHelper.isNotUploaded(photoId)) {
            final String info = "很抱歉，您上传的“" + photo.getPoiInfo().getTitle() +
                    photo.getPoiInfo()
                            .getComment() + "”因图片不合格没能通过审核，感谢您对百度地图的支持！";
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    denyTip.startAnimation(AnimUtil.topIn(
                            PanoDetailActivity.this));
                    denyTip.setVisibility(View.VISIBLE);
                    denyText.setText(info);
                }
            };
            uploadStateIcon.postDelayed(runnable, 300);
        }
    }

    private void onDenyCancel() {
        // Clears this task in the tracker, then slides the tip out.
        panoHelper.clearTask(photoId);
        denyTip.startAnimation(AnimUtil.topOut(this));
        denyTip.setVisibility(View.GONE);
    }

    private void handleShareEvent(TextInfo event) {
        // size 0 is an export step and 1 is a share result.
        switch (event.size) {
            case 0:
                handleExportEvent(event);
                break;
            case 1:
                handleShareResult(event);
                break;
            default:
                break;
        }
    }

    /**
     * Maps count to a toast: 0 completed, -2 failed, -3 and -4 missing clients. Any other count
     * gives 0 and shows nothing. While paused, a count of -3 for example is stored and shown on
     * the next onResume.
     */
    private void handleShareResult(TextInfo event) {
        int result = 0;
        switch (event.count) {
            case 0:
                result = R.string.share_completed;
                break;
            case -2:
                result = R.string.share_failed;
                break;
            case -3:
                result = R.string.wechat_client_inavailable;
                break;
            case -4:
                result = R.string.qq_client_inavailable;
                break;
            default:
                break;
        }
        if (isResumed && result != 0) {
            ToastUtil.showRes(this, result);
        } else {
            pendingShareMsg = result;
            hasPendingShare = true;
        }
    }

    /**
     * Ends the wait started in onShareClick. A count of 1 closes the progress dialog and opens
     * sharing, and -1 closes it and toasts. It assumes uploadProgress was already created there.
     */
    private void handleExportEvent(TextInfo event) {
        switch (event.count) {
            case 1:
                uploadProgress.dismiss();
                showShareDialog();
                break;
            case -1:
                uploadProgress.dismiss();
                ToastUtil.showText(this, "");
                break;
            default:
                break;
        }
    }

    /**
     * Callback handed to UploadDialog so it can ask this screen to reload.
     */
    public interface ReloadListener {
        void onReload();
    }

    private class ReloadListenerImpl implements ReloadListener {

        @Override
        public void onReload() {
            // Re-runs the task status query.
            loadPanoDetail();
        }

    }
}
