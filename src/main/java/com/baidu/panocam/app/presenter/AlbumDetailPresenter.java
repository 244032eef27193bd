/*
 * Drives the detail screen of one album job: it binds the screen's views, fetches job info and
 * like state through PaiApi, and handles share, like, VR, location and user clicks. Call
 * setInfoProvider, setOwner and setEditable before load, because the responses load triggers read
 * the provider and those flags. Picture details come from setPhotoDetail or lazily from the
 * provider, and the title is rebuilt from them together with the job status. Share results and
 * display taps arrive as main-thread EventBus events, so release must be called to unregister and
 * dismiss the share dialog.
 */
package com.baidu.panocam.app.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.request.ResponseListener;
import com.baidu.common.util.AnimUtil;
import com.baidu.util.Logger;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.detail.MapDialogActivity;
import com.baidu.panocam.app.activity.detail.PicInfo;
import com.baidu.panocam.app.activity.detail.VrAvailability;
import com.baidu.panocam.app.activity.login.LoginActivity;
import com.baidu.panocam.app.activity.task.upload.HeadIconLoader;
import com.baidu.panocam.app.activity.task.upload.UserUploadActivity;
import com.baidu.panocam.app.activity.vr.VrActivity;
import com.baidu.panocam.app.event.TextHolder;
import com.baidu.panocam.app.event.TextInfo;
import com.baidu.panocam.app.view.HeaderIv;
import com.baidu.panocam.app.view.ShareDialog;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.app.activity.task.detail.TaskStatusText;
import com.baidu.panocam.middleframe.util.MapLauncher;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 *相册详情逻辑
 */
public class AlbumDetailPresenter extends BasePresenter implements View.OnClickListener{

    private static final String TAG = AlbumDetailPresenter.class.getSimpleName();
    private Activity activity = null;



    private DetailInfoProvider infoProvider;
    private View topBar = null;
    private View shareButton = null;
    private ImageView likeButton = null;
    private TextView likeNumText = null;
    private TextView poiNameText = null;
    private TextView userNameText = null;
    private HeaderIv userHeadView = null;
    private ImageView vrButton = null;
    /**
     * Tracks whether the current picture can be viewed in VR; the listener set in findViews dims
     * the VR button to 0.3 alpha when it cannot.
     */
    private VrAvailability vrState = new VrAvailability();
    private View bottomContainer = null;

    private String jobId = null;
    private String uid = null;
    private String jobName;
    /**
     * Stays -1 until job info arrives; updateTitle and the user click path both compare it with
     * 10.
     */
    private int jobStatus = -1;
    private PoiLocation poiLocation = null;
    private boolean isOwner = false;
    /**
     * Set through setEditable; when false the head image is hidden, and updateTitle may put a
     * status text on the user name line.
     */
    private boolean isUploadable = true;
    private  PicInfo photoDetail;
    private HeadIconLoader headImageLoader;
    private boolean barsHidden = false;
    private boolean isLiked = false;
    /**
     * dispatcher performs the actual share once a TextHolder event arrives; loadingDialog is the
     * share dialog, built once and reused.
     */
    private ShareManager dispatcher;
    private ShareDialog loadingDialog;

    public AlbumDetailPresenter(Context context) {
        super(context, TAG);
        // Undone only in release; until then this instance receives every TextInfo and TextHolder
        // posted on the default bus.
        EventBus.getDefault().register(this);
        headImageLoader = new HeadIconLoader();
        dispatcher = new ShareManager(this.context);
        poiLocation = new PoiLocation();
    }
    /**
     * Stores the ids, binds the views, then starts the two requests; views are bound first because
     * both responses write to them.
     */
    public void load(Activity albumDetailActivity,String jobId,String uid){
        this.activity = albumDetailActivity;
        this.jobId = jobId;
        this.uid = uid;
        findViews(albumDetailActivity);
        loadJobInfo();
        loadLikeState();
    }

    private void findViews(Activity albumDetailActivity) {
        topBar = albumDetailActivity.findViewById(R.id.top_bar);
        bottomContainer = albumDetailActivity.findViewById(R.id.rl_bottom_container);
        likeButton = (ImageView) albumDetailActivity.findViewById(R.id.album_detail_like);
        vrButton = (ImageView) albumDetailActivity.findViewById(R.id.album_detail_vr);
        likeNumText = (TextView) albumDetailActivity.findViewById(R.id.album_detail_like_num);
        poiNameText = (TextView) albumDetailActivity.findViewById(R.id.album_detail_poi_name);
        userNameText = (TextView) albumDetailActivity.findViewById(R.id.album_detail_user_name);
        userHeadView = (HeaderIv) albumDetailActivity.findViewById(R.id.album_detail_user_head);
        shareButton = albumDetailActivity.findViewById(R.id.album_detail_share);
        userHeadView.setOnClickListener(this);
        vrButton.setOnClickListener(this);
        vrState.setAvailabilityListener(new VrAvailability.AvailabilityListener() {
            @Override
            public void onAvailabilityChanged(boolean isAble) {
                if (vrButton == null)
                    return;
                if (isAble) {
                    vrButton.setAlpha(1f);
                } else {
                    vrButton.setAlpha(0.3f);
                }
            }
        });
        userNameText.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        poiNameText.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }
    /**
     * Sends the user's bduss with the job id; any exception while handling the response, including
     * number parsing in parseLocation, is caught and logged as a parse error.
     */
    private void loadJobInfo() {
        String bduss = ProfileManager.getInstance().getBduss();
        ResponseListener<JSONObject> jobInfoListener = new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    handleJobInfo(response);
                } catch (Exception e) {
                    onJobInfoFailed("解析数据出错");
                }
            }
            @Override
            public void onError(String s) {
                onJobInfoFailed(s);
            }
        };
        PaiApi.getInstance().getAlbumJobInfo(bduss, jobId, jobInfoListener);
    }

    private void onJobInfoFailed(String error) {
        Logger.log(TAG, " notifyGetJobInfoFailed error = " + error);
    }

    private void handleJobInfo(JSONObject jsonObject) {
        // Only errno 0 counts as success; otherwise errmsg is logged and no view changes. The
        // local like, user and location names here shadow the fields of the same name.
        if (jsonObject.optInt("errno") == 0) {
            JSONObject data = jsonObject.optJSONObject("data");
            int likeNumText = data.optInt("like_num");
            jobStatus = data.optInt("status");
            // jobName is set before parseLocation runs because parseLocation copies it into
            // poiLocation as the map label.
            jobName = data.optString("job_name");
            String userNameText = data.optString("user_name");
            String headUrl = data.optString("headimg");
            String poiLocation = data.optString("loc");
            parseLocation(poiLocation);
            showJobInfo(String.valueOf(likeNumText), userNameText, headUrl);
        } else {
            String errmsg = jsonObject.optString("errmsg");
            onJobInfoFailed(errmsg);
        }
    }
    private void parseLocation(String poiLocationText) {
        // Drops one character from each end, then splits on the comma with longitude first; e.g.
        // "(116.4,39.9)" gives lng 116.4 and lat 39.9. Without a comma poiLocation stays at zero,
        // so hasLocation stays false.
        String locationText = poiLocationText.substring(1, poiLocationText.length() - 1);
        if (locationText.contains(",")) {
            String[] lngLat = locationText.split(",");
            double lnt = Double.valueOf(lngLat[0]);
            double lat = Double.valueOf(lngLat[1]);
            Logger.log(TAG, " parseLoc lng :" + lnt + ",lat :" + lat);
            poiLocation.setLat(lat);
            poiLocation.setLng(lnt);
            poiLocation.setPoiName(jobName);
        }

    }
    private void showJobInfo(String likeNumText,String userNameText,String headUrl) {
        // This text is later parsed back to an int by applyLikeIncrement, so it must stay numeric.
        this.likeNumText.setText(likeNumText);
        if (isUploadable) {
            this.userNameText.setText(userNameText);
            headImageLoader.load(new Handler(), headUrl, userHeadView, 1);
        } else {
            userHeadView.setVisibility(View.INVISIBLE);
        }
        // updateTitle dereferences photoDetail, so a null from the provider keeps the previous
        // value and the title is updated only when one is set.
        PicInfo providedDetail = infoProvider.getPhotoDetail();
        if (providedDetail != null) {
            photoDetail = providedDetail;
        }
        if (photoDetail != null) {
            updateTitle();
        }
    }

    private void updateTitle() {

        // The title is jobName, a middle dot, then the picture's name.
        poiNameText.setText(jobName + "·" + photoDetail.getName());
        // Owner: the name line shows the TaskStatusText status, except audit result 2, which shows
        // a fixed rejection text. Non-owner with uploading off: a fixed text only when status is
        // 10 and audit result is 1, otherwise blank. Non-owner with uploading on: the user name
        // from showJobInfo is left as is.
        if(isOwner){
            if(photoDetail.getAuditResult() != 2)
                this.userNameText.setText(TaskStatusText.describeStatus(jobStatus));
            else
                this.userNameText.setText("审核不通过");
        }else{
            if(!isUploadable){
                if(jobStatus == 10 && photoDetail.getAuditResult() ==1){
                    userNameText.setText("百度地图收录");
                }
                else{
                    userNameText.setText("");
                }
            }
        }
    }
    private void loadLikeState() {
        // Skipped when not logged in, so isLiked stays false and the icon is not set here.
        if (!ProfileManager.getInstance().checkLogin())
            return;
        String bduss = ProfileManager.getInstance().getBduss();
        ResponseListener<JSONObject> isLikeResponseListener = new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    handleLikeState(response);
                } catch (Exception e) {
                    onLikeStateFailed("解析数据出错");
                }
            }
            @Override
            public void onError(String s) {
                onLikeStateFailed(s);
            }
        };
        PaiApi.getInstance().getLikeState(bduss, jobId, isLikeResponseListener);
    }

    private void handleLikeState(JSONObject jsonObject) {
        if (jsonObject.optInt("errno") == 0) {
            JSONObject data = jsonObject.optJSONObject("data");
            // exists reports whether this user has already liked the job.
            isLiked = data.optBoolean("exists");
            updateLikeIcon();
        } else {
            String errmsg = jsonObject.optString("errmsg");
            onLikeStateFailed(errmsg);
        }
    }

    private void updateLikeIcon() {
        int resId = isLiked ? R.drawable.like_liked : R.drawable.like_unlike;
        likeButton.setImageResource(resId);
    }

    private void onLikeStateFailed(String error) {
        Logger.log(TAG, " parseIsLikeResponse error : " + error);
    }

    private void sendLike(String jobID) {
        // When not logged in it opens LoginActivity instead of sending; nothing is queued, so the
        // user must tap like again afterwards.
        if (!ProfileManager.getInstance().checkLogin()) {
            openLogin();
        } else {
            String bduss = ProfileManager.getInstance().getBduss();
            ResponseListener<JSONObject> sendLikeResponseListener = new ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        handleSendLike(response);
                    } catch (Exception e) {
                        // Exceptions and network errors here are logged through onLikeStateFailed;
                        // onSendLikeFailed handles only a non-zero errno.
                        onLikeStateFailed("解析数据出错");
                    }
                }
                @Override
                public void onError(String s) {
                    onLikeStateFailed(s);
                }
            };
            PaiApi.getInstance().sendLike(bduss, jobID, sendLikeResponseListener);
        }
    }



    private void handleSendLike(JSONObject jsonObject) {
        Logger.log(TAG, " parseSendLikeResponse=" + jsonObject.toString());
        if (jsonObject.optInt("errno") == 0) {
            JSONObject data = jsonObject.optJSONObject("data");
            // inc is the change to the like count reported by the server; applyLikeIncrement
            // treats a positive value as now liked and anything else as unliked.
            int inc = data.optJSONObject("result").optInt("inc");
            applyLikeIncrement(inc);
        } else {
            String errmsg = jsonObject.optString("errmsg");
            onSendLikeFailed(errmsg);
        }
    }

    private void applyLikeIncrement(int increment) {
        String likeText = likeNumText.getText().toString();
        // e.g. text "12" with inc 1 shows 13 and the liked icon; inc -1 shows 11 and the unliked
        // icon. A non-numeric text throws, and the exception is caught and logged by the response
        // listener.
        int likeNum = Integer.valueOf(likeText) + increment;
        likeNumText.setText(String.valueOf(likeNum));
        isLiked = increment > 0;
        updateLikeIcon();
    }

    private void onSendLikeFailed(String error) {
        Logger.log(TAG, " notifySendLikeError = " + error);
    }

    /**
     * Reports a completed share to the server, ignoring both outcomes; called only after a share
     * result with code 0.
     */
    private void reportShare() {
        ResponseListener<JSONObject> shareFeedbackListener = new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
            }
            @Override
            public void onError(String s) {
            }
        };
        PaiApi.getInstance().getShareState(jobId, shareFeedbackListener);
    }

    /**
     * Routes by the sender tag stored in text: ShareManager results go to dispatchShareEvent,
     * "DisplayViewListener" events toggle the bars, and any other tag is ignored.
     */
    public void onEventMainThread(TextInfo info) {
        if (info.text.contentEquals(ShareManager.TAG)) {
            dispatchShareEvent(info);
        } else if (info.text.contentEquals("DisplayViewListener")) {
            handleDisplayEvent(info);
        }
    }

    /**
     * Closes the share dialog, then shares with holder.text as the first argument to share, using
     * the job id, the current title text and the picture's key and thumbnail; without picture
     * details it only shows a wait toast.
     */
    public void onEventMainThread(TextHolder holder) {
        if (loadingDialog != null) {
            loadingDialog.dismissWithAnimation();
        }
        //触发分享逻辑
        ensurePhotoDetail();
        if (photoDetail != null) {
            ShareManager.ShareParams parameters = dispatcher.new ShareParams(uid, jobId, poiNameText.getText().toString(), photoDetail.getPicKey(), photoDetail.getThumbUrl());
            dispatcher.setShareBean(parameters);
            dispatcher.share(holder.text, ShareManager.ShareType.PANORAMA_FIND);
        } else {
            ToastUtil.show(context, "请等待当前图片信息加载完成");
        }
    }

    /**
     * Asks the provider only while nothing is set; once photoDetail is non-null this never
     * refreshes it.
     */
    private void ensurePhotoDetail() {
        if (photoDetail == null) {
            photoDetail = infoProvider.getPhotoDetail();
        }
    }
    /**
     * A null is stored but skips the title and VR updates, so the screen keeps showing the
     * previous title.
     */
    public void setPhotoDetail(PicInfo photoDetail) {
        this.photoDetail = photoDetail;

        if (photoDetail != null) {
            updateTitle();
            // Gives vrState the current picture key so the state openVr checks applies to this
            // picture.
            vrState.setPicKey(photoDetail.getPicKey());
        }

    }
    private void dispatchShareEvent(TextInfo info) {
        // Only size 1 is handled; BasePresenter.postEvent puts its first int in size and its
        // second in count.
        switch (info.size) {
            case 1:
                showShareResult(info);
                break;
        }
    }

    private void showShareResult(TextInfo info) {
        // count carries the result code: 0 is success and is also reported to the server, -2 maps
        // to share_failed, and -3 and -4 to the client-unavailable strings; any other code leaves
        // msg at 0, so no toast is shown.
        int msg = 0;
        switch (info.count) {
            case 0:
                msg=R.string.share_completed;
                reportShare();
                break;
            case -2:
                msg=R.string.share_failed;
                break;
            case -3:
                msg=R.string.wechat_client_inavailable;
                break;
            case -4:
                msg =R.string.qq_client_inavailable;
                break;
        }

        if (msg != 0) {
            ToastUtil.show(context, msg);
        }
    }
    private void handleDisplayEvent(TextInfo info) {

        // Size 0 toggles both bars; the barsHidden check inside hideBars and showBars makes a
        // repeated call do nothing.
        switch (info.size) {
            case 0:
                if (barsHidden) {
                    showBars();
                } else {
                    hideBars();
                }
                break;
        }
    }
    private void hideBars() {
        if (!barsHidden) {
            barsHidden = true;
            topBar.startAnimation(AnimUtil.topOut(context));
            topBar.setVisibility(View.GONE);
            bottomContainer.startAnimation(AnimUtil.bottomOut(context));
            bottomContainer.setVisibility(View.GONE);
        }
    }
    private void showBars() {
        if (barsHidden) {
            barsHidden = false;
            topBar.startAnimation(AnimUtil.topIn(context));
            topBar.setVisibility(View.VISIBLE);
            bottomContainer.startAnimation(AnimUtil.bottomIn(context));
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }
    private void openLogin() {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
    }


    /**
     * Call when the screen ends: it unregisters from EventBus and drops the dialog, so a later
     * showShareDialog would build a new one.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_detail_share:
                showShareDialog();
                break;
            case R.id.album_detail_like:
                sendLike(jobId);
                break;
            case R.id.album_detail_vr:
                ensurePhotoDetail();
                if (photoDetail != null) {
                    openVr();
                } else {
                    ToastUtil.show(context, "请等待当前图片信息加载完成");
                }
                break;
            case R.id.album_detail_poi_name:
                // The coordinates come from parseLocation; when none were parsed, a toast says the
                // place cannot be located.
                if (getPoiLocation().hasLocation()) {
                    MapDialogActivity.start(activity, getPoiLocation().getLat(), getPoiLocation().getLng(), getPoiLocation().getPoiName());
                } else {
                    ToastUtil.show(context, "无法定位该地点位置");
                }
                break;
            case R.id.album_detail_user_head:
            case R.id.album_detail_user_name:

                // An uploadable, non-owned job opens the author's uploads for uid. Otherwise, once
                // picture details exist and the status is 10, it opens the picture in the map by
                // pid and iid; any other status does nothing.
                if(isUploadable && !isOwner){
                    UserUploadActivity.start(context,uid);
                }else{
                    ensurePhotoDetail();

                    if (photoDetail != null) {
                      if(jobStatus == 10 )
                        MapLauncher.open(context,photoDetail.getPid(),photoDetail.getIid());
                    }
                }
                break;
        }
    }
    private void openVr() {
        // Able opens VR with the picture key, Unable shows a not-360° message, and any other state
        // does nothing.
        switch (vrState.getState()) {
            case Able:
                ensurePhotoDetail();
                VrActivity.start(activity, photoDetail.getPicKey());
                break;
            case Unable:
                ToastUtil.show(context, "该图片为非360°全景照片，去体验体验其他全景作品吧！");
                break;
            default:
                break;
        }
    }
    private void showShareDialog() {
        // Built once and reused across taps; outside touches do not close it.
        if (loadingDialog == null) {
            loadingDialog = new ShareDialog(context, ShareDialog.ShareType.PANORAMA);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.show();
    }

    public void setEditable(boolean editable) {
        this.isUploadable = editable;
    }

    public void setOwner(boolean owner) {
        this.isOwner = owner;
    }

    public void setInfoProvider(DetailInfoProvider infoProvider) {
        this.infoProvider = infoProvider;
    }

    public PoiLocation getPoiLocation() {
        return poiLocation;
    }
    /**
     * Supplies picture details on demand; every caller here checks for null, so it may return null
     * while details are still loading.
     */
    public interface DetailInfoProvider {
        PicInfo getPhotoDetail();
    }

    /**
     * Non-static inner class, so each instance belongs to this presenter. hasLocation treats zero
     * in either coordinate as unset, which is also the state before parseLocation finds a comma.
     */
    public class PoiLocation {
        private double lat = 0;
        private double lng = 0;
        private String poiName = "";

        public void setLat(double lat) {
            this.lat = lat;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public boolean hasLocation() {
            return lat != 0 && lng != 0;
        }

        public String getPoiName() {
            return poiName;
        }

        public void setPoiName(String poiName) {
            this.poiName = poiName;
        }
    }
    }
