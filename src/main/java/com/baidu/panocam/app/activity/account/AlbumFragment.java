/*
 * Builds the album page: createView inflates the layout, fills a list adapter with photos, adds a
 * hidden promo header and wires the shoot and sphere-camera buttons. The onEventMainThread
 * handlers pass photo progress, removals, POI and task changes into the adapter, and TextInfo
 * events either change the shoot button image or open dialogs. One Handler carries the UI posts,
 * the delayed final photo update and the delayed connect-failure dialog, and onDestroy clears all
 * of them. onVisible and onInvisible pause and resume the sensor, adapter loading and camera
 * manager together.
 */
package com.baidu.panocam.app.activity.account;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.lib.imageloader.ImageLoader;
import com.baidu.imageloader.task.TaskCallback;
import com.baidu.imageloader.task.TaskError;
import com.baidu.util.Logger;
import com.baidu.common.util.PreferenceUtil;
import com.baidu.common.util.ToastUtil;
import com.baidu.mobstat.StatService;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.main.BaseFragment;
import com.baidu.panocam.app.activity.camera.CamActivity;
import com.baidu.panocam.app.activity.detail.AlbumDetailActivity;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.activity.task.model.UploadItem;
import com.baidu.panocam.app.activity.theta.ThetaCameraManager;
import com.baidu.panocam.app.activity.theta.event.ThetaPlaceholder;
import com.baidu.panocam.app.activity.webview.MarketingActivity;
import com.baidu.panocam.app.activity.webview.PanoBrowserActivity;
import com.baidu.panocam.app.activity.welcome.PanoGuideActivity;
import com.baidu.panocam.app.activity.welcome.WelcomeActivity;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.app.event.PhotoHolder;
import com.baidu.panocam.app.event.PoiHolder;
import com.baidu.panocam.app.event.RowIdHolder;
import com.baidu.panocam.app.event.TaskHolder;
import com.baidu.panocam.app.event.TextInfo;
import com.baidu.panocam.app.event.TimestampHolder;
import com.baidu.panocam.app.presenter.UpdateChecker;
import com.baidu.panocam.app.view.pano2d.OrientationSensor;
import com.baidu.panocam.middleframe.AppInitializer;
import com.baidu.panocam.middleframe.share.ShareHelper;
import com.baidu.panocam.middleframe.util.StatLogger;
import com.baidu.panocam.middleframe.util.StorageManager;
import com.baidu.panocam.middleframe.util.WelcomePrefs;

public class AlbumFragment extends BaseFragment
        implements View.OnClickListener {

    public static final String TAG = AlbumFragment.class.getSimpleName();

    private ListView albumList;

    private AlbumAdapter albumAdapter;
    private ThetaCameraManager thetaManager;

    /**
     * Set true in onVisible and false in onInvisible; onEventMainThread(TextInfo) reads it so
     * update dialogs only open while the page is shown.
     */
    private boolean visible;

    /**
     * Non-null only while the first-run guide overlay is up; hideGuideMask nulls it, so the guide
     * is hidden and recorded as shown at most once.
     */
    private View guideMask = null;

    /**
     * Found in the host activity's view tree rather than rootView; updateThetaStatus swaps its
     * image to follow camera connection state.
     */
    private ImageView takePicButton;
    private ImageView thetaButton;

    private Context context;
    private UpdateChecker updateHelper;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        Logger.debug(TAG, " onCreateView");
        rootView = inflater.inflate(R.layout.album_page, container, false);

        context = getActivity();

        updateHelper = new UpdateChecker(context);
        thetaManager = ThetaCameraManager.getInstance(getActivity());
        albumList = (ListView) rootView.findViewById(R.id.album_list);
        albumAdapter = new AlbumAdapter(getActivity(), albumList);
        albumAdapter.loadPhotos();

        // The header starts hidden and is added before setAdapter, which older ListView versions
        // require for header views.
        final View headerView = View.inflate(context, R.layout.photo_header, null);
        //默认隐藏轮播图
        headerView.setVisibility(View.GONE);
        albumList.addHeaderView(headerView);
        albumList.setAdapter(albumAdapter);

        // Not run here: it is handed to PromoManager as a pending action, so the header appears
        // only when that manager runs it. It posts to the handler so the view work happens on the
        // handler's looper thread.
        final Runnable rnShowMarket = new Runnable() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final ImageView header_image = (ImageView) headerView.findViewById(R.id.photo_header_img);
                        // Posts once more so the reveal runs on the handler thread even when the
                        // image loader calls back from elsewhere.
                        final Runnable rnSetPic = new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 先闪现
                                        headerView.setVisibility(View.VISIBLE);
                                        // When the image has no layout params yet, fresh ones are
                                        // made with full width and zero height so the animation
                                        // can grow it from nothing.
                                        RelativeLayout.LayoutParams lpIv = (RelativeLayout.LayoutParams) header_image.getLayoutParams();
                                        if (null == lpIv) {
                                            lpIv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                                        }
                                        final RelativeLayout.LayoutParams lp = lpIv;
                                        lp.bottomMargin = (int) getResources().getDimension(R.dimen.panoalbum_marketing_iv_margin_bottom);
                                        header_image.setLayoutParams(lp);

                                        final int height = (int) getResources().getDimension(R.dimen.panoalbum_marketing_iv_height);
                                        // Grows the image height from 0 to the dimension value
                                        // over 500 ms; each frame writes lp.height and sets the
                                        // params again to force a relayout. For a 300-pixel
                                        // dimension the height rises from 0 and ends at 300.
                                        final ValueAnimator valueAnimator = ValueAnimator.ofInt(0, height);
                                        valueAnimator.setDuration(500);
                                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator animation) {
                                                int value = (Integer) animation.getAnimatedValue();
                                                lp.height = value;
                                                header_image.setLayoutParams(lp);
                                            }
                                        });

                                        valueAnimator.start();
                                    }
                                });
                            }
                        };
                        // Kept on the view under tag_runnable so code that holds the view can
                        // trigger the reveal. onSuccess and onError run it.
                        header_image.setTag(R.id.tag_runnable, rnSetPic);
                        String picUrl = PromoManager.getInstance().getImageUrl();
                        TaskCallback<Bitmap> listener = new TaskCallback<Bitmap>() {
                            @Override
                            public void onStart() {

                            }

                            // On load failure a bundled drawable is shown and the header is still
                            // revealed, so the promo slot appears either way.
                            @Override
                            public void onError(TaskError failReason) {
                                // 加载一个默认图片 直接出现
                                header_image.setImageResource(R.drawable.market_in_album);
                                rnSetPic.run();
                            }

                            // Only success and error reveal the header; onStart, onCancel and
                            // onProgress do nothing, so a cancelled load leaves it hidden.
                            @Override
                            public void onSuccess(Bitmap result) {
                                rnSetPic.run();

                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onProgress(int progress) {

                            }

                        };
                        // The click listener sends taps on the header to onClick under
                        // photo_header_img.
                        ImageLoader.getInstance().displayImage(picUrl, header_image, listener);
                        header_image.setOnClickListener(AlbumFragment.this);
                    }
                });
            }
        };

        // Cleared again in onDestroy so the manager does not run the action against a destroyed
        // view.
        PromoManager.getInstance().setPendingAction(rnShowMarket);

        takePicButton = (ImageView) getActivity().findViewById(R.id.take_pic_btn);
        thetaButton = (ImageView) rootView.findViewById(R.id.iv_topbar_right_theta);

        takePicButton.setOnClickListener(this);
        thetaButton.setOnClickListener(this);

        updateHelper.checkUpdate();

        // 首页pv
        ShareHelper.share("pv", 1, false);

        OrientationSensor.getInstance().bindActivity(getActivity());

        // Marked as shown before the activity starts, so the welcome screen appears only once.
        boolean needShowWelcome = WelcomePrefs.needShowWelcome(getActivity());
        if (needShowWelcome) {
            WelcomePrefs.markWelcomeShown(getActivity());
            startActivity(new Intent(getActivity(), WelcomeActivity.class));
        }

        // When the host activity was started with the preview extra, the detail page opens
        // straight away using its jobID and userID extras.
        boolean preview = getActivity().getIntent().getBooleanExtra(
                "preview", false);
        if (preview) {
            String jobId = getActivity().getIntent().getStringExtra("jobID");
            String userId = getActivity().getIntent().getStringExtra("userID");
            AlbumDetailActivity.startWithIcon(getActivity(), jobId, userId, true);
        }

        // The mask stays until it is tapped, the shoot button is pressed, back is pressed or the
        // fragment is destroyed; each path goes through hideGuideMask.
        boolean needShowGuild = WelcomePrefs.needShowGuide(getActivity());
        if (needShowGuild) {
            guideMask = rootView.findViewById(R.id.guide_mask);
            guideMask.setVisibility(View.VISIBLE);
            guideMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideGuideMask();
                }
            });
        }

        return rootView;
    }

    /**
     * Message what 0 carries a PhotoFileModel and is sent 800 ms after a progress-100 event. It
     * copies the file path into the adapter's model with the same task id, sets stitch status 0
     * and refreshes the list. A null obj or an unknown task id changes nothing.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    PhotoFileModel model = (PhotoFileModel) msg.obj;

                    if (model != null) {
                        PhotoFileModel curModel = findPhotoModel(model.getTaskId());
                        if (curModel != null) {
                            curModel.setFilePath(model.getFilePath());
                            curModel.setStitchStatus(0);
                            albumAdapter.notifyDataSetChanged();
                        }
                    }

                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * The stitch-status check comes first, so a status-2 event takes that branch whatever its
     * progress. Otherwise progress 0 adds the photo at the top, 100 sets progress and queues the
     * delayed path update, and any other value only sets progress. For example, a progress-40
     * event sets the matching model to 40 and refreshes.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(final PhotoHolder event) {
        Logger.info("PhotoUpdateEvent:" + event.photo.getProgress());

        final PhotoFileModel model = event.photo;
        if (model.getStitchStatus() == 2) {
            Logger.debug(TAG, " PanoCamConstant.STITCH_FAILED");
            // Rotation 1 shows a toast and drops the photo from the adapter; any other rotation
            // only marks the task failed through removePhoto.
            if (model.getRotation() == 1) {
                ToastUtil.show(context, "\u62cd\u7167\u5931\u8d25");

                albumAdapter.removeFailedPhoto(model);
            } else {
                removePhoto(model.getTaskId());
            }

            albumAdapter.notifyDataSetChanged();
        } else if (model.getProgress() == 0) {
            Logger.error(" model.getProgress() == 0");
            Logger.error("getProgress:0");
            albumAdapter.addPhotoFirst(event.photo);

            if (event.photo != null) {
                albumAdapter.updatePhotoPath(event.photo.getTaskId(),
                        event.photo.getFilePath());
            }

            // New photos go first in the adapter, so the list scrolls to the top to show them.
            albumList.smoothScrollToPosition(0);
        } else if (model.getProgress() == 100) {
            Logger.debug(TAG, " model.getProgress() == 100");
            Logger.info("getProgress:100");
            PhotoFileModel photoModel = findPhotoModel(model.getTaskId());
            if (photoModel != null) {
                photoModel.setProgress(model.getProgress());
            }
            albumAdapter.notifyDataSetChanged();
            // The 800 ms delay leaves the 100% state on screen before the handler swaps in the
            // final path and status.
            Message msg = new Message();
            msg.what = 0;
            msg.obj = model;
            handler.sendMessageDelayed(msg, 800);
        } else {
            Logger.debug(TAG, " update progress");
            Logger.info("getProgress:" + model.getProgress());
            PhotoFileModel photoModel = findPhotoModel(model.getTaskId());
            if (photoModel != null) {
                photoModel.setProgress(model.getProgress());
            }
            albumAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The row id is passed to removePhotoByTask; events that arrive before the adapter exists are
     * ignored.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(RowIdHolder event) {
        if (albumAdapter != null) {
            albumAdapter.removePhotoByTask(event.rowId);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.take_pic_btn:
                // Pressing shoot also dismisses the first-run guide.
                hideGuideMask();
                StatLogger.logEvent(context, "PanoUgcHomePage.PhotoShotClick");
                ShareHelper.share("take_photo", 1, false);
                // Storage is checked first; when it is low only the dialog appears and no camera
                // is opened.
                boolean hasEnoughSpace = hasEnoughSpace();
                if (!hasEnoughSpace) {
                    showLowStorageDialog();
                } else {
                    // Without the has_backcam preference only a toast is shown. When tryShoot
                    // returns true the sphere camera takes the shot and the phone-camera path is
                    // skipped.
                    if (PreferenceUtil.getBoolean("has_backcam")) {
                        if (!thetaManager.tryShoot()) {
                            // 记录为不可用时 再探测一次相机
                            boolean canUseCam = PreferenceUtil.getBoolean("can_use_camera", true);
                            if (!canUseCam) {
                                canUseCam = AppInitializer.probeCamera();
                            }
                            if (!canUseCam) {
                                ToastUtil.show(getActivity(), R.string.permission_cant_use_cam);
                                return;
                            }

                            // The flag defaults to true and is cleared before the guide opens, so
                            // the first tap opens PanoGuideActivity and later taps open
                            // CamActivity.
                            boolean needShowPanoGuide = PreferenceUtil.getBoolean("need_show_pano_guide", true);
                            if (needShowPanoGuide) {
                                PreferenceUtil.putBoolean("need_show_pano_guide", false);
                                Intent intent = new Intent(getActivity(), PanoGuideActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getActivity(), CamActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }
                    } else {
                        ToastUtil.show(getActivity(), "\u60a8\u7684\u8bbe\u5907\u4e0d\u652f\u6301\u62cd\u6444\u5708\u666f");
                    }

                }
                break;
            // The header image tap opens the marketing page with the web URL that PromoManager
            // holds at that moment.
            case R.id.photo_header_img:

                Intent intent = new Intent(getActivity(), MarketingActivity.class);
                intent.putExtra("weburl",
                        PromoManager.getInstance().getWebUrl());
                startActivity(intent);
                break;
            case R.id.iv_topbar_right_theta:
                thetaManager.connect();
                break;
            default:
                break;
        }
    }

    /**
     * Every result, whatever the request code, goes to PoiInfo.fromActivityResult, and what it
     * returns is passed to the adapter.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        // 如果请求码是处理回来的
        PoiInfo info = PoiInfo.fromActivityResult(requestCode, resultCode, data);
        updatePoiInfo(info);
    }

    private void updatePoiInfo(PoiInfo info) {
        if (albumAdapter != null) {
            albumAdapter.updatePoiInfo(info);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PoiHolder editEvent) {
        updatePoiInfo(editEvent.poi);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(TaskHolder event) {
        updateTaskInfo(event.task);
    }

    private void updateTaskInfo(UploadItem info) {
        if (albumAdapter != null) {
            albumAdapter.updateTaskInfo(info);
        }
    }


    /**
     * The timestamp is looked up as a task id; when nothing matches, the adapter receives null.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(TimestampHolder event) {
        albumAdapter.removePhoto(findPhotoModel(event.timestamp));
    }

    /**
     * The threshold is 50 * 1024 * 1024 = 52,428,800, in the units getAvailableSpace returns.
     */
    private boolean hasEnoughSpace() {
        long space = StorageManager.getInstance().getAvailableSpace();
        Logger.info("space:" + space);
        return space >= 50 * 1024 * 1024;
    }

    private void showLowStorageDialog() {
        new AlertDialog.Builder(getActivity()).setTitle("\u63d0\u793a")
                .setMessage("\u5185\u5b58\u4e0d\u8db3\uff0c\u65e0\u6cd5\u62cd\u6444\uff01")
                .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Returns null both before the adapter exists and when no photo has this task id.
     */
    private PhotoFileModel findPhotoModel(long taskid) {
        PhotoFileModel model = null;
        if (albumAdapter != null) {
            model = albumAdapter.findPhoto(taskid);
        }
        return model;
    }

    /**
     * Marks the task failed in the adapter rather than removing it.
     */
    private void removePhoto(long taskid) {
        if (albumAdapter != null) {
            albumAdapter.markFailed(taskid);
        }
    }

    /**
     * Mirrors onInvisible step for step, so every resume here is paired with a pause there.
     */
    @Override
    protected void onVisible() {
        Logger.debug(TAG, " onVisible");
        OrientationSensor.getInstance().resume();
        visible = true;
        albumAdapter.resumeLoading();
        thetaManager.onResume();
        // 统计
        StatService.onPageStart(getActivity(), getClass().getSimpleName());
    }

    @Override
    protected void onInvisible() {
        Logger.debug(TAG, " onInvisible");
        OrientationSensor.getInstance().pause();
        visible = false;
        albumAdapter.pauseLoading();
        thetaManager.onPause();
        // 统计
        StatService.onPageEnd(getActivity(), getClass().getSimpleName());
    }

    /**
     * Clearing the handler drops any pending 800 ms photo update, delayed failure dialog or header
     * post before the adapter is released. Nulling the pending action stops PromoManager from
     * running the header runnable later.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, " onDestroy");
        super.onDestroy();

        OrientationSensor.getInstance().release();
        hideGuideMask();
        handler.removeCallbacksAndMessages(null);
        albumAdapter.release();
        thetaManager.onDestroy();
        PromoManager.getInstance().setPendingAction(null);
    }

    /**
     * Because guideMask is nulled, the preference write happens only on the first call after the
     * guide was shown.
     */
    private void hideGuideMask() {
        if (guideMask != null) {
            guideMask.setVisibility(View.GONE);
            guideMask = null;
            WelcomePrefs.markGuideShown(getActivity());
        }
    }

    /**
     * Back is consumed only while the guide is showing; otherwise false lets the caller handle it.
     */
    @Override
    public boolean handleBackPressed() {
        boolean res = false;
        if (guideMask != null) {
            hideGuideMask();
            res = true;
        }
        return res;
    }

    /**
     * The two checks are independent: update events act only while visible, but camera-manager
     * events always update the shoot button so it stays right while hidden.
     */
    @Override
    public void onEventMainThread(TextInfo event) {
        if (visible) {
            if (event.text.contentEquals(UpdateChecker.TAG)) {
                handleThetaEvent(event);
            }
        }

        // 相机状态变更时更新拍照按钮
        if (event.text.contentEquals(ThetaCameraManager.TAG)) {
            updateThetaStatus(event);
        }
    }

    /**
     * Only size 1 leads to a dialog; other sizes are ignored.
     */
    private void handleThetaEvent(TextInfo event) {
        switch (event.size) {
            case 1:
                showUpgradeDialog(event);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ThetaPlaceholder event) {
        thetaManager.shoot();
    }

    // 弹出升级提示对话框
    private void showUpgradeDialog(final TextInfo event) {
        switch (event.count) {
            case 1:
                String s = TextUtils.isEmpty(updateHelper.getTip()) ? "\u68c0\u6d4b\u5230\u65b0\u7248\u672c " : updateHelper.getTip();
                new AlertDialog.Builder(getActivity()).setTitle(s + updateHelper.getVersion())
                        .setMessage(updateHelper.getDesc()).setPositiveButton(
                        "\u7acb\u5373\u5347\u7ea7", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(updateHelper.getUrl()));
                                getActivity().startActivity(intent);
                            }
                        }).setNegativeButton("\u53d6\u6d88\u5347\u7ea7",
                        new DialogInterface.OnClickListener() {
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

    /**
     * Sizes 1 and 4 set the sphere-shoot image, 5 sets its disabled image, 3 shows a toast and
     * restores the normal image, and 2 queues the connect-failure dialog.
     */
    private void updateThetaStatus(final TextInfo event) {
        switch (event.size) {
            case 1:
                takePicButton.setImageResource(R.drawable.theta_take_picture);
                break;
            case 4:
                takePicButton.setImageResource(R.drawable.theta_take_picture);

                break;
            case 5:
                takePicButton.setImageResource(R.drawable.theta_take_picture_disable);

                break;
            case 2:
                // 延迟弹出连接失败提示
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                        Window window = alertDialog.getWindow();
                        window.setContentView(R.layout.camera_connect_fail_alert);

                        if (event.count == 1) {
                            TextView hint = (TextView) window.findViewById(R.id.tv_connect_fail_info);
                            hint.setText("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u542f\u76f8\u673a\u91cd\u8bd5");
                        }
                        View close = window.findViewById(R.id.iv_camera_close);
                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                        View howto = window.findViewById(R.id.tv_camera_howto);
                        howto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The help page is loaded from the app's bundled assets.
                                PanoBrowserActivity.startBrowser(context, "file:///android_asset/theta_help/index.html");
                                alertDialog.dismiss();
                            }
                        });
                    }
                };
                handler.postDelayed(runnable, 500);
                break;
            case 3:
                ToastUtil.show(context, "\u4e0e\u7403\u5f62\u76f8\u673a\u7684\u8fde\u63a5\u5df2\u65ad\u5f00");
                takePicButton.setImageResource(R.drawable.album_take_normal);
                break;
            default:
                break;
        }
    }
}
