/*
 * Full-screen viewer for one panorama photo, rendered by CamGLSurfaceView from the path and taskId
 * intent extras, with back, share and delete buttons. When a BusEvent tagged with CamRenderer's
 * simple name arrives, viewing angles are read from PhotoStore. If none are stored, they are
 * derived from the image size and the camera field of view, saved, and posted as a PanoInfoEvent.
 * Sharing first asks ShareHelper to prepare the photo; if it is not ready, an upload progress
 * dialog waits for a type-0 BusEvent before the platform dialog opens. The dialog's PromotionEvent
 * triggers the share, and its result becomes a toast, deferred to onResume when paused.
 */
package com.baidu.panocam.app.activity;

import de.greenrobot.event.EventBus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.common.util.NetworkUtils;
import com.baidu.common.util.ToastUtils;
import com.baidu.panocam.R;
import com.baidu.panocam.app.event.BusEvent;
import com.baidu.panocam.app.event.PanoInfoEvent;
import com.baidu.panocam.app.event.PhotoDeleteEvent;
import com.baidu.panocam.app.event.PromotionEvent;
import com.baidu.panocam.app.helper.ShareHelper;
import com.baidu.panocam.app.gl.CamGLSurfaceView;
import com.baidu.panocam.app.gl.render.CamRenderer;
import com.baidu.panocam.app.view.ActivityDialog;
import com.baidu.panocam.middleframe.data.PhotoStore;
import com.baidu.panocam.middleframe.stat.Analytics;
import com.baidu.panocam.middleframe.util.CameraConstants;
import com.baidu.panocam.middleframe.util.PhoneUtils;
import com.baidu.panocam.middleframe.util.StorageUtils;

public class PanoDetailActivity extends BaseActivity implements View.OnClickListener{
    private CamGLSurfaceView glView;
    private String photoPath;
    private long taskId;
    private ImageView deleteButton;
    private ImageView shareButton;
    private TextView backButton;
    private View contentView;
    private ProgressDialog uploadProgressDialog;
    private ActivityDialog shareDialog;
    private ShareHelper shareHelper;
    /**
     * Set when a share-result toast could not be shown at once; onResume shows pendingResultCode
     * if it is nonzero and clears this flag.
     */
    private boolean pendingResult;
    private boolean resumed;
    private int pendingResultCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panodetail);

        photoPath = getIntent().getStringExtra("path");
        // A missing extra gives 0; the value -1 hides every action button below.
        taskId = getIntent().getLongExtra("taskId", 0);

        glView = (CamGLSurfaceView) findViewById(R.id.cam_display_glsurfaceview);
        glView.setMode(0);
        glView.loadTexture(photoPath);

        contentView = findViewById(R.id.panodetail_main);
        backButton = (TextView) findViewById(R.id.panodetail_top_back);
        shareButton = (ImageView) findViewById(R.id.panodetail_top_share);
        deleteButton = (ImageView) findViewById(R.id.panodetail_top_delete);

        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        Analytics.record("pv", 1, false);

        if (taskId == -1) {
            backButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        shareHelper = new ShareHelper(this);
    }

    /**
     * Fills posInfo as {0, horizontal degrees, vertical centre, vertical degrees, height range}.
     * It computes values only when the first four stored values are all zero, so getPosInfo must
     * return an array of at least four elements.
     */
    private void computePanoAngles(String filePath){
        float[] posInfo = PhotoStore.getInstance().getPosInfo(taskId);
        if (posInfo[0] == 0.0f && posInfo[1] == 0.0f && posInfo[2] == 0.0f && posInfo[3] == 0.0f) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, so the photo's width and height are read without
            // loading its pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            int photoWidth = options.outWidth;
            int photoHeight = options.outHeight;

            // The size is converted to angles as a fraction of a full sphere; for example, a photo
            // FULL_WIDTH/2 wide and FULL_HEIGHT/2 high gives degree 180 and height 90.
            float height = (float) photoHeight / CameraConstants.FULL_HEIGHT * 180.f;
            float degree = (float) photoWidth / CameraConstants.FULL_WIDTH * 360.f;

            float phoneFov = PhoneUtils.getCameraFovY();
            boolean recommended = false;
            float heightRange = 0.f;
            int rowCount = 1;

            // For a full-width photo, the vertical span is measured on the horizontal scale. If it
            // exceeds one row plus the field of view minus two overlaps, three rows are used, and
            // the height range is half that span.
            if (photoWidth == CameraConstants.FULL_WIDTH) {
                float realHeight = 360.f / photoWidth * photoHeight;
                if (realHeight > CameraConstants.ROW_ANGLE + phoneFov - 2 * CameraConstants.OVERLAP_ANGLE) {
                    rowCount = 3;
                    recommended = true;
                }
                heightRange = realHeight / 2;
            }
            // Otherwise, the row count comes from the vertical angle against one-row and two-row
            // coverage thresholds, and the height range is one row plus half the field of view.
            if (!recommended) {
                if (height < CameraConstants.ROW_ANGLE + phoneFov - 2 * CameraConstants.OVERLAP_ANGLE) {
                    rowCount = 1;
                } else if (height < 2 * CameraConstants.ROW_ANGLE + phoneFov - 2 * CameraConstants.OVERLAP_ANGLE) {
                    rowCount = 2;
                } else {
                    rowCount = 3;
                }
                heightRange = CameraConstants.ROW_ANGLE + phoneFov / 2;
            }

            posInfo = new float[5];
            posInfo[0] = 0.f;
            posInfo[1] = degree;
            // Two-row captures centre vertically at one row plus half the field of view; one or
            // three rows centre at half the vertical angle.
            if (rowCount == 2) {
                posInfo[2] = CameraConstants.ROW_ANGLE + phoneFov / 2;
            } else {
                posInfo[2] = height / 2;
            }
            posInfo[3] = height;
            posInfo[4] = heightRange;
            // Saved so the next viewing of this task reads the stored angles instead of
            // recomputing them.
            PhotoStore.getInstance().savePosInfo(taskId, posInfo);
        }

        // Posted in both cases, with either the stored or the newly computed array.
        PanoInfoEvent event = new PanoInfoEvent();
        event.posInfo = posInfo;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.panodetail_top_back:
                finish();
                break;
            case R.id.panodetail_top_share:
                if (NetworkUtils.isNetworkAvailable(this)) {
                    shareCurrentPhoto();
                } else {
                    ToastUtils.showText(this, "网络未链接, 请检查网络后重试");
                }
                break;
            case R.id.panodetail_top_delete:
                new AlertDialog.Builder(this).setTitle("提示")
                        .setMessage("删除这张照片?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Analytics.record("photo_view_delete", 1, false);
                                // The store entry is removed and PhotoDeleteEvent is posted only
                                // when the file was actually deleted; the viewer closes either
                                // way.
                                if (StorageUtils.getInstance().deleteFile(photoPath)) {
                                    PhotoStore.getInstance().deletePhoto(photoPath);
                                    PhotoDeleteEvent event = new PhotoDeleteEvent();
                                    event.taskId = taskId;
                                    EventBus.getDefault().post(event);
                                }
                                PanoDetailActivity.this.finish();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;
            default:
                break;
        }
    }

    private void shareCurrentPhoto(){
        // If prepareShare returns false, the photo is not ready to share, and a cancelable
        // progress dialog waits until handleUploadResult receives the upload outcome.
        if(shareHelper.prepareShare(photoPath, taskId)){
            showShareDialog();
        }
        else {
            if(uploadProgressDialog == null) {
                uploadProgressDialog = new ProgressDialog(this);
                uploadProgressDialog.setMessage("正在上传图片..");
                uploadProgressDialog.setCancelable(true);
                uploadProgressDialog.setCanceledOnTouchOutside(false);
            }

            // The dialog is reused and not shown twice if the share button is tapped again during
            // an upload.
            if(!uploadProgressDialog.isShowing()){
                uploadProgressDialog.show();
            }
        }
    }

    private void showShareDialog(){
        if (shareDialog == null){
            shareDialog = new ActivityDialog(this, ActivityDialog.DialogType.PANORAMA);
            shareDialog.setCanceledOnTouchOutside(false);
        }
        shareDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (glView != null) {
            glView.onResume();
        }
        if (pendingResult){
            if (pendingResultCode != 0) {
                ToastUtils.showRes(this, pendingResultCode);
            }
            pendingResult = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (glView != null) {
            glView.onPause();
        }
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
    }

    public void onEventMainThread(PromotionEvent event){
        // The platform chosen in the share dialog arrives here, and the photo is shared as
        // PANORAMA_PHOTO.
        shareDialog.close();
        shareHelper.share(event.platform, ShareHelper.ShareType.PANORAMA_PHOTO);
    }

    @Override
    public void onEventMainThread(BusEvent event){
        if (event.tag.contentEquals(ShareHelper.SHARE_EVENT)){
            dispatchShareEvent(event);
        } else if(event.tag.contentEquals(CamRenderer.class.getSimpleName())){
            // compute pano angles and save them to the image info
            computePanoAngles(photoPath);
        }
    }

    private void dispatchShareEvent(BusEvent event){
        switch (event.type){
            // Type 0 reports the upload started by shareCurrentPhoto; type 1 reports the outcome
            // of the share itself.
            case 0:
                handleUploadResult(event);
                break;
            case 1:
                showShareResult(event);
                break;
            default:
                break;
        }
    }

    private void showShareResult(BusEvent event){
        int result = 0;
        switch (event.code){
            case -4:
                result = R.string.qq_client_inavailable;
                break;
            case -3:
                result = R.string.wechat_client_inavailable;
                break;
            case -2:
                result = R.string.share_failed;
                break;
            case -1:
                result = R.string.share_canceled;
                break;
            case 0:
                result = R.string.share_completed;
                break;
            default:
                break;
        }

        // When paused, or for an unknown code, the id is stored for onResume, which skips a zero
        // id.
        if (resumed && result != 0) {
            ToastUtils.showRes(this, result);
        } else {
            pendingResultCode = result;
            pendingResult = true;
        }
    }

    private void handleUploadResult(BusEvent event){
        switch (event.code){
            // Code -1 is an upload failure and 1 is success, which continues to the platform
            // dialog; any other code leaves the progress dialog showing.
            case -1:
                uploadProgressDialog.dismiss();
                ToastUtils.showText(this, "上传失败");
                break;
            case 1:
                uploadProgressDialog.dismiss();
                showShareDialog();
                break;
            default:
                break;
        }
    }
}
