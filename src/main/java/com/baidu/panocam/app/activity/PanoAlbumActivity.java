/*
 * Main album screen: lists the photos kept by PhotoStore in a ListView, with an optional marketing
 * banner header, and starts capture, settings or the marketing page from its buttons. Upload
 * progress arrives as PhotoUpdateEvents that add, update or mark entries in photoModels before the
 * adapter is notified. A delayed Handler message resets a finished photo's status after a short
 * full-progress display. PhotoDeleteEvent removes a photo, and an update-check BusEvent shows an
 * upgrade dialog only while the activity is resumed. onCreate also starts the update check, the
 * first-run welcome screen and a guide overlay that a tap or back press dismisses.
 */
package com.baidu.panocam.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.common.image.ImageLoader;
import com.baidu.common.util.Logger;
import com.baidu.common.util.PrefUtils;
import com.baidu.common.util.ToastUtils;
import com.baidu.panocam.R;
import com.baidu.panocam.app.model.PhotoModel;
import com.baidu.panocam.app.activity.adapter.PhotoAdapter;
import com.baidu.panocam.app.activity.welcome.WelcomeActivity;
import com.baidu.panocam.app.event.BusEvent;
import com.baidu.panocam.app.event.PhotoDeleteEvent;
import com.baidu.panocam.app.event.PhotoUpdateEvent;
import com.baidu.panocam.app.helper.UpdateChecker;
import com.baidu.panocam.app.view.pano2d.Pano2DHelper;
import com.baidu.panocam.middleframe.PermissionUtils;
import com.baidu.panocam.middleframe.data.PhotoStore;
import com.baidu.panocam.middleframe.stat.Analytics;
import com.baidu.panocam.middleframe.util.GuideHelper;
import com.baidu.panocam.middleframe.util.StorageUtils;

import java.util.ArrayList;

public class PanoAlbumActivity extends BaseActivity implements View.OnClickListener{
    /**
     * The list obtained from PhotoStore and handed to the adapter; every change made here is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<PhotoModel> photoModels;
    private ListView albumList;
    private PhotoAdapter photoAdapter;
    private UpdateChecker updateChecker;
    private boolean resumed;
    /**
     * Non-null only while the guide overlay is showing; hideGuideMask clears it, and onBackPressed
     * uses it to choose between hiding the guide and going home.
     */
    private View guideMask = null;

    /**
     * Message what 0 carries the PhotoModel whose upload just reached 100; its status is set to 0
     * after the 800 ms delay.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case 0:
                    ((PhotoModel)msg.obj).setStatus(0);
                    photoAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_page);
        updateChecker = new UpdateChecker(this);

        albumList = (ListView) findViewById(R.id.album_list);
        photoModels = PhotoStore.getInstance().getPhotos();
        photoAdapter = new PhotoAdapter(this, photoModels);

        Intent markIntent = getIntent();

        // The header exists only when the launching intent asks for it; tapping its image opens
        // MarketingActivity with the marketingWebURL extra.
        if (markIntent.getBooleanExtra("isShowMarketing", false) ) {
            View headerView = View.inflate(this, R.layout.photo_header, null);
            ImageView header_image = (ImageView) headerView.findViewById(R.id.photo_header_img);
            ImageLoader.getInstance().displayImage(markIntent.getStringExtra("marketingImageURL"), header_image);
            header_image.setOnClickListener(this);
            // Added before setAdapter, which ListView requires on older platform versions.
            albumList.addHeaderView(headerView);
        }

        albumList.setAdapter(photoAdapter);
        ImageView mTakePic = (ImageView) findViewById(R.id.take_pic_btn);
        mTakePic.setOnClickListener(this);

        // setting icon
        View mSetup = findViewById(R.id.cn_topbar_right_map);
        mSetup.setOnClickListener(this);

        updateChecker.checkUpdate();

        Analytics.record("pv", 1, false);

        Pano2DHelper.getInstance().init(this);

        boolean needShowWelcome = GuideHelper.needShowWelcome(this);
        // Marked as shown before starting WelcomeActivity, so the welcome screen appears once.
        if (needShowWelcome){
            GuideHelper.markWelcomeShown(this);
            startActivity(new Intent(this, WelcomeActivity.class));
        }

        boolean needShowGuild = GuideHelper.needShowGuide(this);
        if (needShowGuild) {
            guideMask = findViewById(R.id.guide_mask);
            guideMask.setVisibility(View.VISIBLE);
            guideMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideGuideMask();
                }
            });
        }

    }

    public void onEventMainThread(PhotoUpdateEvent event){
        Logger.log("PhotoUpdateEvent:" + event.photo.getProgress());
        PhotoModel model = event.photo;
        // Status 2 means the upload finished, so every entry with the task id is marked uploaded.
        // Otherwise progress decides the case: 0 inserts the event's photo at the top, 100 updates
        // the stored entry and schedules a reset, and any other value only updates progress.
        if (model.getStatus() == 2) {
            markPhotoUploaded(model.getTaskId());
            photoAdapter.notifyDataSetChanged();
        } else {
            if (model.getProgress() == 0){
                Logger.log("getProgress:0");
                // A new upload goes to index 0 and the list scrolls there so it is visible.
                photoModels.add(0, event.photo);
                albumList.smoothScrollToPosition(0);
                photoAdapter.notifyDataSetChanged();
            }
            else if (model.getProgress() == 100) {
                Logger.log("getProgress:100");
                PhotoModel photoModel = findPhotoModel(model.getTaskId());
                if (photoModel != null) {
                    photoModel.setProgress(model.getProgress());
                }
                photoAdapter.notifyDataSetChanged();

                //出现0.8s的满值界面
                Message msg = new Message();
                msg.what = 0;
                msg.obj = photoModel;
                // The message is sent only for a matching entry, because the handler casts and
                // dereferences msg.obj.
                if (photoModel != null) {
                    messageHandler.sendMessageDelayed(msg, 800);
                }
            }
            else{
                Logger.log("getProgress:"+model.getProgress());
                PhotoModel photoModel = findPhotoModel(model.getTaskId());
                if (photoModel != null) {
                    photoModel.setProgress(model.getProgress());
                }
                photoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.take_pic_btn:
                hideGuideMask();
                Analytics.record("take_photo", 1, false);
                // Checks run in order: free space, then whether the device has a back camera, then
                // camera permission.
                if(!hasEnoughStorage()){
                    showLowStorageDialog();
                }else if(PrefUtils.getFlag("has_backcam")){
                    // A stored false is re-checked with PermissionUtils.checkCamera, so permission
                    // granted later is picked up; the default true skips the check.
                    boolean canUseCam = PrefUtils.getBoolean("can_use_camera", true);
                    if (!canUseCam){
                        canUseCam = PermissionUtils.checkCamera();
                    }
                    if (!canUseCam){
                        ToastUtils.showRes(this, R.string.permission_cant_use_cam);
                        break;
                    }

                    intent = new Intent(this, CamActivity.class);
                    startActivity(intent);
                }else{
                    ToastUtils.showText(this, "您的设备不支持拍摄圈景");
                }
                break;
            case R.id.cn_topbar_right_map:
                intent = new Intent(this, SetupActivity.class);
                startActivity(intent);
                break;
            case R.id.photo_header_img:
                intent = new Intent(this,MarketingActivity.class );
                intent.putExtra("weburl",getIntent().getStringExtra("marketingWebURL"));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(PhotoDeleteEvent event){
        // If no model matches, findPhotoModel returns null, and remove leaves a list without null
        // elements unchanged.
        photoModels.remove(findPhotoModel(event.taskId));
        photoAdapter.notifyDataSetChanged();
    }

    private boolean hasEnoughStorage(){
        long space = StorageUtils.getInstance().getAvailableSpace();
        Logger.log("space:"+space);
        // The threshold is 50 * 1024 * 1024 = 52,428,800 bytes, which fits in an int before
        // widening to long.
        return space >= 50*1024*1024;
    }

    private void showLowStorageDialog(){
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示")
                .setMessage("内存不足，无法拍摄！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Linear search returning the first entry with the task id, or null when none matches or the
     * list is null.
     */
    private PhotoModel findPhotoModel(long taskid){
        if(photoModels != null){
            for(int i=0; i < photoModels.size(); i++){
                if (taskid == photoModels.get(i).getTaskId()){
                    return photoModels.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Unlike findPhotoModel, this sets status 2 on every entry with the task id, not just the
     * first.
     */
    private void markPhotoUploaded(long taskid) {
        if (photoModels != null) {
            for(int i=0; i < photoModels.size(); i++){
                if (taskid == photoModels.get(i).getTaskId()){
                    photoModels.get(i).setStatus(2);
                }
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        Pano2DHelper.getInstance().resume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Pano2DHelper.getInstance().pause();
        resumed = false;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Pano2DHelper.getInstance().release();
        // If the guide was never dismissed, this still hides it and records it as shown.
        hideGuideMask();
    }

    private void hideGuideMask(){
        if (guideMask != null){
            guideMask.setVisibility(View.GONE);
            guideMask = null;
            GuideHelper.markGuideShown(this);
        }
    }

    @Override
    public void onBackPressed() {
        // With no guide showing, back sends the user to the home screen instead of finishing the
        // album; with the guide showing, back only hides it.
        if (guideMask == null) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        } else {
            hideGuideMask();
        }
    }


    @Override
    public void onEventMainThread(BusEvent event){
        // Update events that arrive while paused are dropped, not queued.
        if (event.tag.contentEquals(UpdateChecker.UPDATE_EVENT) && resumed) {
            dispatchShareEvent(event);
        }
    }

    private void dispatchShareEvent(BusEvent event){
        switch (event.type){
            case 1:
                showUpdateDialog(event);
                break;
            default:
                break;
        }
    }

    private void showUpdateDialog(BusEvent event){
        switch (event.code){
            // Code 1 means an update is available. A missing title falls back to a default, and
            // the version name is appended to it.
            case 1:
                String title = updateChecker.getTitle();
                if (TextUtils.isEmpty(title)) {
                    title = "检测到新版本 ";
                }
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(title + updateChecker.getVersionName())
                        .setMessage(updateChecker.getDescription())
                        .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                // The download URL is opened by whatever app handles ACTION_VIEW
                                // for it.
                                Uri content_url = Uri.parse(updateChecker.getDownloadUrl());
                                intent.setData(content_url);
                                startActivity(intent);
                            }
                        }).setNegativeButton("取消升级", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            default:
                break;
        }
    }
}
