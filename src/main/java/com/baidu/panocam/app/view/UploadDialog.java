/*
 * Shows a modal progress dialog for uploading one photo. startUpload asks PhotoUploader to begin
 * and shows the dialog. Progress and results then arrive as EventBus TextInfo events tagged with
 * PhotoUploader.TAG, and these switch the views between in-progress, failed and success states.
 * The dialog registers with EventBus in its constructor, and again in startUpload if needed, and
 * unregisters in dismiss, so it only receives events between those calls. Leaving before success
 * asks for confirmation, while success calls the ReloadListener so the caller can refresh.
 */
package com.baidu.panocam.app.view;

import de.greenrobot.event.EventBus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.baidu.common.util.ToastUtil;
import com.baidu.util.Logger;
import com.baidu.common.util.NetworkUtil;
import com.baidu.common.util.DensityUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.detail.PanoDetailActivity;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.app.event.PoiHolder;
import com.baidu.panocam.app.event.TextInfo;
import com.baidu.panocam.app.presenter.PhotoUploader;

public class UploadDialog extends Dialog
{
    private Context context;
    private UploadRoundProgressBar progressBar;
    private View cancelButton, retryButton, confirmButton;
    private View finishIcon, successInfo1, successInfo2, backButton;
    private PanoDetailActivity.ReloadListener listener;
    private PhotoUploader presenter;
    /**
     * Set only by showSuccessView and cleared by resetViews; confirmExit reads it to decide
     * whether leaving needs a confirmation alert.
     */
    private boolean uploadSuccess;
    private PhotoFileModel photoFile;
    public static final String TAG = UploadDialog.class.getSimpleName();
    
    /**
     * Back and cancel both go through confirmExit. The confirm button can close the dialog
     * directly because resetViews hides it and only showSuccessView makes it visible.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.upload_top_back:
                confirmExit();
                break;
            case R.id.bn_upload_retry:
                retryUpload();
                break;
            case R.id.bn_upload_cancle:
                confirmExit();
                break;
            case R.id.bn_upload_successconfirm:
                dismissWithAnimation();
                break;
            default:
                break;
            }

        }
    };
    
    /**
     * Registers with EventBus before the layout is inflated. Every id looked up in initViews must
     * exist in dialog_upload, since listeners are set on the results directly.
     */
    public UploadDialog(Context context, PhotoFileModel photoFileModel, PanoDetailActivity.ReloadListener listener)
    {
        super(context, R.style.ShareDialog);
        this.context = context;
        EventBus.getDefault().register(this);
        setContentView(R.layout.dialog_upload);
        initViews();
        this.listener = listener;
        presenter = new PhotoUploader(context);
        photoFile = photoFileModel;
    }

    private void initViews()
    {
        progressBar = (UploadRoundProgressBar)findViewById(R.id.progressbar_upload);
        cancelButton = findViewById(R.id.bn_upload_cancle);
        retryButton = findViewById(R.id.bn_upload_retry);
        confirmButton = findViewById(R.id.bn_upload_successconfirm);
        finishIcon = findViewById(R.id.iv_upload_finish);
        successInfo1 = findViewById(R.id.tv_upload_successinfo1);
        successInfo2 = findViewById(R.id.tv_upload_successinfo2);
        backButton = findViewById(R.id.upload_top_back);
        
        backButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        retryButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
    }
    

    /**
     * If uploadPhoto returns false, only a toast appears and the dialog is not shown. On the retry
     * path the dialog is already showing, so show is skipped along with the reset it performs.
     */
    public void startUpload()
    {
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        if(presenter.uploadPhoto(photoFile)){
            if(!isShowing()){
                show();    
            }
        }else {
            ToastUtil.show(context, R.string.upload_fail_toast_tips);
        }
    }
    
    /**
     * Unregisters after the window closes; startUpload registers again, so the same dialog can be
     * reused for another upload.
     */
    @Override
    public void dismiss()
    {
        super.dismiss();
        EventBus.getDefault().unregister(this);
    }

    public void setPhotoFile(PhotoFileModel photoFileModel)
    {
        this.photoFile = photoFileModel;
    }
    
    /**
     * The fade-in starts first, then resetViews returns every view to the in-progress state each
     * time the dialog appears.
     */
    @Override
    public void show()
    {
        super.show();
        showEnterAnimation();
        resetViews();
        
    }

    private void resetViews()
    {
        uploadSuccess = false;
        progressBar.reset();
        progressBar.setStartAngle(-90);
        finishIcon.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        successInfo1.setVisibility(View.INVISIBLE);
        successInfo2.setVisibility(View.INVISIBLE);
    }
    
    /**
     * The dialog is still showing here, so resetViews must run directly: startUpload will not call
     * show, and show is what normally resets the views.
     */
    private void retryUpload()
    {
        resetViews();
        startUpload();
    }
    
    /**
     * Reached only from the cancel confirmation while the upload has not succeeded; it passes the
     * photo's file path to the presenter's uploadFromPath.
     */
    private void deleteFile(){
        String mFilePath = photoFile.getFilePath();
        presenter.uploadFromPath(mFilePath);
    }

    /**
     * The listener is notified before the views change. Once uploadSuccess is true, confirm, back
     * and the top button all close the dialog without asking.
     */
    private void showSuccessView()
    {
        Logger.log(TAG, " showSuccessView");
        notifyUploadSuccess();
        uploadSuccess = true;
        progressBar.finish();
        cancelButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
        finishIcon.setVisibility(View.VISIBLE);
        successInfo1.setVisibility(View.VISIBLE);
        successInfo2.setVisibility(View.VISIBLE);
    }

    /**
     * Cancel stays visible beside retry. The failure text goes into the progress bar in the error
     * colour at 14sp converted to pixels, and uploadSuccess stays false, so leaving still asks.
     */
    private void showFailView()
    {
        retryButton.setVisibility(View.VISIBLE);
        progressBar.setMessage(R.string.upload_fail, R.color.progressbar_circle_error, DensityUtil.sp2px(context, 14.0F));
    }

    /**
     * After success it closes at once. Otherwise an AlertDialog asks first: confirming calls
     * deleteFile, but only if uploadSuccess is still false, because a success event can be handled
     * while the alert is open, and then closes both dialogs. Declining closes only the alert.
     */
    private void confirmExit()
    {
        if (uploadSuccess)
        {
            dismissWithAnimation();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.upload_back);
            builder.setMessage(R.string.upload_cancle);
            builder.setPositiveButton(R.string.upload_cancle_confirm, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if(!uploadSuccess){
                        deleteFile();
                    }
                    dialog.dismiss();
                    dismissWithAnimation();
                }
            });
            builder.setNegativeButton(R.string.upload_cancle_cancle, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }
    
    /**
     * The listener is optional; when it is null, success only changes this dialog's views.
     */
    private void notifyUploadSuccess(){
        Logger.log(TAG, " notifyActivityUploadIsSuccess");
        if (listener != null)
        {
            listener.onReload();
        }
    }
    
    private void updateTimeout()
    {
        // 根据网络类型调整进度动画时长
        int duaration = 5000;
        // Other network types keep the 5000 ms default. For example, 3G gives 20000 ms, so the
        // ring fills four times slower, and 2G gives 100000 ms.
        int netType = NetworkUtil.getNetworkType(context);
        if(netType == NetworkUtil.TYPE_3G){
            duaration = 20000;
        }else if(netType == NetworkUtil.TYPE_2G){
            duaration = 100000;
        }
        Logger.print("duaration is "+ duaration);
        progressBar.startProgressAnimation(duaration);
    }
    
    /**
     * Ignores null and any POI whose id differs from the photo's own POI. A match is copied into
     * the existing PoiInfo object in place, so photoFile must already hold a PoiInfo.
     */
    private void updatePoiInfo(PoiInfo poi){
        if(poi != null){
            if(photoFile.getPoiInfo().getId() == poi.getId()){
                photoFile.getPoiInfo().copyFrom(poi);
            }
        }
    }
    
    /**
     * EventBus delivers onEventMainThread methods on the UI thread, so both handlers may touch
     * views directly.
     */
    public void onEventMainThread(PoiHolder editEvent){
        updatePoiInfo(editEvent.poi);
    }
    /**
     * Other senders post TextInfo too, so only events whose text equals PhotoUploader.TAG are
     * handled.
     */
    public void onEventMainThread(TextInfo event)
    {
    
        if( event.text.contentEquals(PhotoUploader.TAG)){
            dispatchEvent(event);
        }
    }
    
    /**
     * The size field selects the channel, with 0 for upload status and 1 for the server result;
     * count carries the code in both cases.
     */
    private void dispatchEvent(TextInfo event){
        switch (event.size)
        {
        case 0:
            handleUploadStatus(event.count);
            break;
        case 1:
            handleUploadResult(event.count);
            break;
        default:
            break;
        }
    }
    
    /**
     * Status -1 shows the failure state, and status 0 marks the start of sending and begins the
     * timed progress animation. Any other status is ignored.
     */
    private void handleUploadStatus(int event){
        switch (event){
        case -1:
            showFailView();
            break;
        case 0:
            updateTimeout();
            break;
        default:
            break;
        }
    }
    
    /**
     * Both 1 and 208 count as success and -1 as failure. Any other code (0: request sent) leaves
     * the view unchanged.
     */
    private void handleUploadResult(int event){
        switch (event){
        case 1:
            showSuccessView();
            break;
        case 208:
            showSuccessView();
            break;
        case -1:
            showFailView();
            break;
        default:
            break;
        }
    }
    
    /**
     * The back key takes the same path as the cancel button instead of closing the dialog
     * directly.
     */
    @Override
    public void onBackPressed()
    {
        confirmExit();
    }
    
    /**
     * Fades the container from transparent to opaque over 500 ms; this is skipped if the layout
     * has no such container.
     */
    private void showEnterAnimation()
    {
        View container = findViewById(R.id.upload_dialog_container);
        if (container != null)
        {
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(500);
            container.startAnimation(animation);
        }
    }

    /**
     * Plays share_web_out and dismisses when it ends. It does nothing when the container is
     * missing or already has an animation attached, which also stops repeated taps from starting a
     * second exit.
     */
    private void dismissWithAnimation()
    {
        View container = findViewById(R.id.upload_dialog_container);
        if (container != null)
        {
            Animation anim = container.getAnimation();
            if (anim == null)
            {
                anim = AnimationUtils.loadAnimation(getContext(), R.anim.share_web_out);
                anim.setAnimationListener(new Animation.AnimationListener()
                {
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    public void onAnimationEnd(Animation animation)
                    {
                        // Dismiss is posted rather than called inside onAnimationEnd, so the
                        // window is removed only after the animation callback has returned.
                        new Handler().post(new Runnable()
                        {
                            public void run()
                            {
                                UploadDialog.this.dismiss();
                            }
                        });

                    }
                });
                container.startAnimation(anim);
            }
        }
    }
    
}
