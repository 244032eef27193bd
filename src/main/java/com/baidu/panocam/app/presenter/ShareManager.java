/*
 * Prepares a share link for a captured panorama and sends it to a social platform, reporting every
 * outcome through postEvent. prepareShareUrl either reuses a link cached in DatabaseManager for
 * the task, or uploads the task and lets ShareUrlCallback and buildShareUrl store a new one,
 * posting event 0. share picks one of three builders by ShareType. shareContent then hands the
 * result to SinaShareStarter for Sina Weibo or to OnekeyShare for other platforms, with this
 * object as the listener that posts event 1. Share titles, icons and text are kept in
 * PreferenceUtil; once they are over 24 hours old, fetchPromotion refreshes them and calls share
 * again.
 */
package com.baidu.panocam.app.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.common.util.PreferenceUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.beans.ShareContent;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.api.UrlConfig;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.socialisation.ShareObject;
import com.baidu.panocam.middleframe.socialisation.sina.SinaShareStarter;
import com.baidu.panocam.middleframe.util.AppUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享管理器
 */
public class ShareManager extends BasePresenter implements PlatformActionListener {

    public static final String TAG = ShareManager.class.getSimpleName();
    private final int retryLimit = 100;
    private SinaShareStarter sinaPlatform;
    private PhotoUploader uploader;
    /**
     * Task whose link is being prepared; it also keys the local thumbnail lookup in shareContent
     * and the database writes in ShareUrlCallback.
     */
    private long taskId;
    /**
     * Base link for PANORAMA_PHOTO shares, set from the database or from buildShareUrl. While it
     * is null, neither the camera pose nor the WeChat parameters are appended.
     */
    private String shareUrl;
    /**
     * Expected to hold text of the form key=JSONArray; buildUgcShareInfo parses only what follows
     * the first '='.
     */
    private String promotionInfo;
    /**
     * Local image file used for Sina Weibo and Renren panorama shares.
     */
    private String imageFilePath = null;
    /**
     * Required for PANORAMA_FIND; while it is null, buildShareInfo returns null and share does
     * nothing.
     */
    private ShareParams shareBean;
    /**
     * Heading at index 0 and pitch at index 1, appended to the panorama link when set.
     */
    float[] cameraPose = null;

    public ShareManager(Context context) {
        super(context, TAG);
        sinaPlatform = new SinaShareStarter(this.context);
        uploader = new PhotoUploader(context);
    }

    /**
     * Returns true when a usable link is already cached and copied into shareUrl. Returns false
     * after starting an upload, whose result arrives later as event 0 through ShareUrlCallback. A
     * null or empty path throws NullPointerException before any state changes.
     */
    public boolean prepareShareUrl(String filePathName, long taskID) {

        if (TextUtils.isEmpty(filePathName)) {
            throw new NullPointerException("file path missing");
        }

        // Stored before the upload so that ShareUrlCallback writes its result under the same task.
        taskId = taskID;
        String urlTemp = DatabaseManager.getInstance().getShareUrl(taskID);
        if (needsShareUrl(urlTemp)) {
            File panoFile = new File(filePathName);
            uploader.setListener(new ShareUrlCallback());
            uploader.uploadTask(taskId);
            return false;
        }
        shareUrl = urlTemp;
        return true;
    }

    /**
     * 是否需要上传分享URL到服务器，并等待返回
     */
    private boolean needsShareUrl(String urlTemp) {

        // A missing link, or one beginning with the fixed share-page prefix, counts as not yet
        // usable and forces a fresh upload.
        boolean needShareUrl = TextUtils.isEmpty(urlTemp) || urlTemp.startsWith("http://pano.example/panoShare");
        return needShareUrl;
    }

    public void setPromotionInfo(String promotionInfo) {
        this.promotionInfo = promotionInfo;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }

    /**
     * Builds a PANORAMA_FIND share from the viewer URL plus uid, jobid, encoded poiname, pickey,
     * istiled=1 and shareurl=1. It relies on shareBean being non-null, which buildShareInfo checks
     * first.
     */
    private ShareContent buildAlbumShareInfo(String src, String uid, String jobid, String poiName, String picKey) {

        // Parameters are joined to the viewer URL with '&' directly, the same way buildShareUrl
        // extends it, and each one appended below also ends in '&'.
        String orgUrl = UrlConfig.getInstance().getPanoUrl() + "&";
        ShareContent bean = new ShareContent();
        bean.setSrc(src);

        String defaultShareUrl = orgUrl;
        bean.setUrl(defaultShareUrl);

        String title = "全景相机";
        bean.setTitle(title);

        String imageurl;
        // Sina Weibo and Renren get the album thumbnail, falling back to the stored large image;
        // every other platform gets the small icon.
        if (src.contentEquals("SinaWeibo") || src.contentEquals(Renren.NAME)) {
            imageurl = shareBean.getThumbImage();
            if (TextUtils.isEmpty(imageurl)) {
                imageurl = PreferenceUtil.getString("image");
            }
        } else {
            imageurl = PreferenceUtil.getString("icon");
        }
        bean.setImageUrl(imageurl);

        String defaultTextContent = poiName + "的全景";
        String weiboTextCont = defaultTextContent;
        // Only Sina Weibo text gets the topic tag. For example, poiName "West Lake" gives "West
        // Lake的全景", or "#全景相机#West Lake的全景" on Weibo.
        if (src.contentEquals("SinaWeibo")) {
            weiboTextCont = "#全景相机#" + defaultTextContent;
        }
        bean.setText(weiboTextCont);

        StringBuffer sb = new StringBuffer(bean.getUrl());
        sb.append("uid").append("=").append(uid).append("&");
        sb.append("jobid").append("=").append(jobid).append("&");
        sb.append("poiname").append("=").append(AppUtils.encode(poiName)).append("&");
        sb.append("pickey").append("=").append(picKey).append("&");
        sb.append("istiled").append("=").append("1").append("&");
        sb.append("shareurl").append("=").append("1").append("&");
        bean.setUrl(sb.toString());

        Logger.info(TAG, " buildAlbumShareBean url = " + bean.getUrl());
        // For WeChat and WeChat Moments, the text, short title and icon are added to the link
        // itself after the trailing '&'. This happens only when shareUrl is non-null.
        if (src != null && shareUrl != null && (Wechat.NAME.equals(src) || WechatMoments.NAME.equals(src))) {
            StringBuilder urlSb = new StringBuilder(bean.getUrl());
            urlSb.append("title_long").append("=").append(AppUtils.encode(weiboTextCont));
            urlSb.append("&").append("title_short").append("=").append(AppUtils.encode(title));
            urlSb.append("&").append("icon_url").append("=").append(AppUtils.encode(imageurl));
            String wxUrl = urlSb.toString();
            Logger.info(TAG, " weixin shareurl： " + wxUrl);
            bean.setUrl(wxUrl);
        }

        return bean;
    }

    /**
     * Does nothing when the builder returns null. That includes the case where a promotion refresh
     * has started and will call share again on completion.
     */
    public void share(String src, ShareType shareType) {

        ShareContent bean = buildShareInfo(src, shareType);
        if (bean != null) {
            shareContent(bean);
        }
    }

    private void shareContent(ShareContent bean) {

        // Sina Weibo uses its own starter, with this object as listener. The local image path is
        // used only when no image URL is set.
        if (bean.getSrc().contentEquals("SinaWeibo")) {

            SinaShareStarter sinaPlatform = new SinaShareStarter(context);
            sinaPlatform.setListener(this);

            ShareObject sinaObj = new ShareObject();
            if (TextUtils.isEmpty(bean.getImageUrl())) {
                sinaObj.setImagePath(bean.getImagePath());
            } else {
                sinaObj.setImageUrl(bean.getImageUrl());
            }
            sinaObj.setText(bean.getText());

            sinaObj.setUrl(bean.getUrl());

            sinaPlatform.share(sinaObj);
        } else {
            OnekeyShare oks = new OnekeyShare();
            oks.setCallback(this);
            String shareSrc = bean.getSrc();
            oks.setTitle(bean.getTitle());
            if (!TextUtils.isEmpty(shareSrc)) {
                oks.setPlatform(shareSrc);
                // QZone also takes the link as its title link.
                if (shareSrc.contentEquals(QZone.NAME)) {
                    oks.setTitleUrl(bean.getUrl());
                }
            }

            oks.setUrl(bean.getUrl());

            // The task's large local thumbnail is preferred. The image URL is used instead when
            // the last promotion fetch succeeded (share_source_online) or no thumbnail exists. For
            // example, after a failed fetch with a stored thumbnail, the local path is shared.
            String bigThumbPath = DatabaseManager.getInstance().getThumb(taskId);
            boolean needSetImgUrl = PreferenceUtil.getBoolean("share_source_online") || TextUtils.isEmpty(bigThumbPath);
            if (!needSetImgUrl) {
                //优化：优先使用本地的缩略图分享
                oks.setImagePath(bigThumbPath);
            } else {
                //每天获取图片，且有浮层分享使用的图片。
                oks.setImageUrl(bean.getImageUrl());
            }

            oks.setText(bean.getText());
            oks.setSilent(true);
            oks.setDialogMode();
            oks.disableSSOWhenAuthorize();
            oks.show(context);
        }
    }

    /**
     * Returns null for PANORAMA_FIND without shareBean, for UGC_EVENT without a matching platform
     * entry, and for PANORAMA_PHOTO while promotion data is being refreshed.
     */
    private ShareContent buildShareInfo(String src, ShareType shareType) {
        ShareContent bean = null;
        if (shareType == ShareType.PANORAMA_PHOTO) {
            bean = buildPanoramaShareInfo(src);
        } else if (shareType == ShareType.UGC_EVENT) {
            bean = buildUgcShareInfo(src);
        } else if (shareType == ShareType.PANORAMA_FIND && shareBean != null) {
            bean = buildAlbumShareInfo(src, shareBean.getUid(), shareBean.getJobId(), shareBean.getPoiName(), shareBean.getPicKey());
        }

        return bean;
    }

    private ShareContent buildUgcShareInfo(String src) {
        if (TextUtils.isEmpty(promotionInfo)) {
            throw new NullPointerException("No promotion info!");
        }

        ShareContent bean = new ShareContent();
        // For "list=[...]" this yields "[...]"; with no '=', indexOf gives -1, so the whole string
        // is parsed.
        String promotion = promotionInfo.substring(promotionInfo.indexOf("=") + 1);

        try {

            JSONArray array = new JSONArray(promotion);
            // The first entry whose mapped platform equals src wins. title is optional, but text,
            // url and pic are required; a missing one throws JSONException, and the method returns
            // null.
            for (int i = 0; i < array.length(); i++) {
                JSONObject element = array.getJSONObject(i);
                String platform = element.getString("src");
                platform = mapPlatformName(platform);
                if (src.contentEquals(platform)) {
                    bean.setSrc(src);
                    bean.setText(element.getString("text"));
                    if (element.has("title")) {
                        bean.setTitle(element.getString("title"));
                    }
                    bean.setUrl(element.getString("url"));
                    bean.setImageUrl(element.getString("pic"));
                    return bean;
                }
            }
        } catch (JSONException e) {
            // JSON解析异常
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unknown names map to the empty string, which matches no non-empty src.
     */
    private String mapPlatformName(String platform) {
        String mappedName = "";
        if (platform.contentEquals("weixin")) {
            mappedName = Wechat.NAME;
        } else if (platform.contentEquals("weixin_timeline")) {
            mappedName = WechatMoments.NAME;
        } else if (platform.contentEquals("weibo")) {
            mappedName = "SinaWeibo";
        } else if (platform.contentEquals("renren")) {
            mappedName = Renren.NAME;
        }

        return mappedName;
    }

    /**
     * When the stored time_stamp is over 24 hours (86,400,000 ms) old, this starts fetchPromotion
     * and returns null. Every path of that fetch updates time_stamp before calling share again, so
     * the second pass builds the content.
     */
    private ShareContent buildPanoramaShareInfo(String src) {
        ShareContent bean = null;
        long timeStamp = PreferenceUtil.getLong("time_stamp");
        if (System.currentTimeMillis() - timeStamp > 24 * 3600 * 1000) {
            //获取一次activity信息
            fetchPromotion(src);
        } else {
            bean = new ShareContent();
            bean.setSrc(src);
            bean.setUrl(shareUrl);

            String title;
            //cloud control or default
            if (src.contentEquals(WechatMoments.NAME)) {
                //微信朋友圈使用长标题
                title = PreferenceUtil.getString("title_long");
            } else {
                title = PreferenceUtil.getString("title");
            }

            bean.setTitle(title);

            String imageurl;
            // Sina Weibo and Renren share the local image file, while other platforms get the icon
            // URL.
            if (src.contentEquals("SinaWeibo") || src.contentEquals(Renren.NAME)) {
                imageurl = imageFilePath;
                bean.setImagePath(imageurl);
            } else {
                imageurl = PreferenceUtil.getString("icon");
                bean.setImageUrl(imageurl);
            }

            String text = PreferenceUtil.getString("content");
            bean.setText(text);

            if (src != null && shareUrl != null) {
                if (cameraPose != null) {
                    StringBuilder urlSb = new StringBuilder(bean.getUrl());

                    // The separator depends on whether shareUrl already has a query. For example,
                    // "…?a=1" with pose {90.0, -10.0} becomes "…?a=1&heading=90.0&pitch=-10.0".
                    if (shareUrl.indexOf("?") > -1) {
                        urlSb.append("&");
                    } else {
                        urlSb.append("?");
                    }
                    urlSb.append("heading").append("=").append(cameraPose[0]);
                    urlSb.append("&").append("pitch").append("=").append(cameraPose[1]);
                    String url = urlSb.toString();
                    Logger.info(TAG, " share url： " + url);
                    bean.setUrl(url);
                }

                // WeChat targets also carry the encoded text, title and icon in the link.
                if (Wechat.NAME.equals(src) || WechatMoments.NAME.equals(src)) {
                    StringBuilder urlSb = new StringBuilder(bean.getUrl());
                    if (shareUrl.indexOf("?") > -1) {
                        urlSb.append("&");
                    } else {
                        urlSb.append("?");
                    }
                    urlSb.append("title_long").append("=").append(AppUtils.encode(text));
                    urlSb.append("&").append("title_short").append("=").append(AppUtils.encode(title));
                    urlSb.append("&").append("icon_url").append("=").append(AppUtils.encode(imageurl));
                    String wxUrl = urlSb.toString();
                    Logger.info(TAG, " weixin shareurl： " + wxUrl);
                    bean.setUrl(wxUrl);
                }
            }
        }

        return bean;
    }

    public void setCameraPose(float[] cameraPose) {
        this.cameraPose = cameraPose;
    }

    /**
     * 拉取分享活动信息，完成后重新发起分享
     */
    private void fetchPromotion(final String src) {
        // Whatever the outcome (response, error, or request not sent), the stored share fields are
        // refreshed from the server or from defaults, and PANORAMA_PHOTO sharing is restarted.
        boolean isReqSent = PaiApi.getInstance().getNoticeInfo(new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                applyActivityInfo(src, result);
                //链式进行分享
                share(src, ShareType.PANORAMA_PHOTO);
            }

            @Override
            public void onError(String exception) {
                useDefaultShareInfo();
                //链式进行分享
                share(src, ShareType.PANORAMA_PHOTO);
            }
        });

        // A false return is treated as no request sent, so the defaults are applied and sharing
        // continues right away.
        if (!isReqSent) {
            useDefaultShareInfo();
            //链式进行分享
            share(src, ShareType.PANORAMA_PHOTO);
        }
    }

    /**
     * Only the first activity entry is used. Its online and offline times are taken as seconds and
     * scaled to milliseconds; for example, online 1000 becomes 1,000,000 ms.
     */
    private void applyActivityInfo(String src, JSONObject result) {

        try {
            JSONArray array = result.optJSONArray("activity");
            if (array == null || array.length() == 0) {
                useDefaultShareInfo();
                return;
            }
            JSONObject notice = array.getJSONObject(0);

            long tvOnline = notice.getLong("online") * 1000;
            long offline = notice.getLong("offline") * 1000;

            long now = System.currentTimeMillis();
            // A window that has not started yet or has already ended falls back to the defaults.
            boolean activityNotOnline = (tvOnline > now || offline < now);
            if (activityNotOnline) {
                useDefaultShareInfo();
                Logger.warn("分享活动超时！");
                return;
            }

            // A missing required key throws, and the catch applies the defaults, overwriting any
            // values already written here.
            PreferenceUtil.putString("title", notice.getString("share_title"));
            // An empty long title falls back to share_title.
            String longTitle = notice.optString("share_title_long");
            if (TextUtils.isEmpty(longTitle)) {
                PreferenceUtil.putString("title_long", notice.getString("share_title"));
            } else {
                PreferenceUtil.putString("title_long", longTitle);
            }
            PreferenceUtil.putString("image", notice.getString("img"));
            PreferenceUtil.putString("icon", notice.getString("icon"));
            PreferenceUtil.putString("content", notice.getString("share_content"));

            // Recording the time here keeps buildPanoramaShareInfo from fetching again for 24
            // hours.
            PreferenceUtil.putLong("time_stamp", System.currentTimeMillis());

            //设置首次获取是否成功数据
            PreferenceUtil.putBoolean("share_source_online", true);
        } catch (JSONException e) {
            useDefaultShareInfo();
            e.printStackTrace();
        }

    }

    /**
     * Writes the same five keys from resources and timestamps them. Setting share_source_online to
     * false makes shareContent prefer a local thumbnail.
     */
    private void useDefaultShareInfo() {

        PreferenceUtil.putString("title", context.getResources().getString(R.string.default_share_title));
        PreferenceUtil.putString("title_long", context.getResources().getString(R.string.default_share_title_weixin));
        PreferenceUtil.putString("image", context.getResources().getString(R.string.default_share_icon_big));
        PreferenceUtil.putString("icon", context.getResources().getString(R.string.default_share_icon_small));
        PreferenceUtil.putString("content", context.getResources().getString(R.string.default_share_content));

        PreferenceUtil.putLong("time_stamp", System.currentTimeMillis());
        //设置首次获取是否成功数据
        PreferenceUtil.putBoolean("share_source_online", false);
    }

    /**
     * 构建分享用的URL
     */
    public String buildShareUrl(long taskId, JSONObject object) {

        // Returns an empty string unless code is 0 and result holds a non-empty panoid; a missing
        // code reads as 0 through optInt. On success it saves the panoid for the task. For
        // example, {"code":0,"result":{"panoid":"abc"}} gives the viewer URL plus
        // "&pickey=abc&istiled=1&shareurl=1".
        int code = object.optInt("code");
        String shareUrl = "";
        if (code == 0) {
            String imgUrl;
            String picKey;
            try {
                JSONObject result = object.getJSONObject("result");
                imgUrl = result.optString("img_url");
                picKey = result.getString("panoid");
            } catch (JSONException e) {
                return shareUrl;
            }

            if (TextUtils.isEmpty(picKey)) {
                return shareUrl;
            }

            //保存准确的全景ID
            DatabaseManager.getInstance().setPanoId(taskId, picKey);

            String encodeImgUrl;
            try {
                encodeImgUrl = URLEncoder.encode(imgUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            UrlConfig config = UrlConfig.getInstance();
            //构造面板的初始url
            StringBuilder urlStrBuilder = new StringBuilder(config.getPanoUrl());
            urlStrBuilder.append("&pickey=").append(picKey);
            urlStrBuilder.append("&istiled=").append("1");
            urlStrBuilder.append("&shareurl=").append("1");
            shareUrl = urlStrBuilder.toString();

            Logger.info(TAG, " 分享的原始URL:" + shareUrl);
        }
        return shareUrl;
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
        // Event 1 with status 0 reports a finished share.
        postEvent(1, 0);
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {

        // Exceptions are matched by simple class name. A Weibo error comes without one.
        String classExp = throwable == null ? "" : throwable.getClass().getSimpleName();
        // Status codes for event 1: -3 for a missing WeChat client or an unsupported WeChat
        // target, -4 for a missing QQ client, and -2 for any other failure.
        if ("WechatClientNotExistException".equals(classExp) || "WechatTimelineNotSupportedException".equals(classExp)
                || "WechatFavoriteNotSupportedException".equals(classExp)) {
            postEvent(1, -3);
        } else if ("QQClientNotExistException".equals(classExp)) {
            postEvent(1, -4);
        } else {
            //share failed
            postEvent(1, -2);
        }
    }

    @Override
    public void onCancel(Platform platform, int i) {
        // Status -1 reports a cancelled share.
        postEvent(1, -1);
    }

    public void setShareBean(ShareParams shareBean) {
        this.shareBean = shareBean;
    }

    public enum ShareType {
        PANORAMA_PHOTO, PANORAMA_FIND, UGC_EVENT
    }

    /**
     * Receives the upload result started by prepareShareUrl. It posts event 0 with 1 after caching
     * the built link in the database, or with -1 when the upload fails or no link can be built.
     */
    private class ShareUrlCallback implements ShareCallback {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            shareUrl = buildShareUrl(taskId, jsonObject);
            if (TextUtils.isEmpty(shareUrl)) {
                postEvent(0, -1);
            } else {
                DatabaseManager.getInstance().setShareUrl(taskId, shareUrl);
                postEvent(0, 1);
            }
        }

        @Override
        public void onFailure(String msg) {
            postEvent(0, -1);
        }
    }

    public interface ShareCallback {
        void onSuccess(JSONObject jsonObject);

        void onFailure(String msg);
    }

    /**
     * Being a non-static inner class, an instance must be created through a ShareManager. It
     * carries the identifiers that buildAlbumShareInfo turns into link parameters.
     */
    public class ShareParams {
        String uid;
        String jobId;
        String poiName;
        String picKey;
        String thumbImage;

        public ShareParams(String uid, String jobid, String poiName,
                           String picKey, String thumbImage) {
            this.uid = uid;
            this.jobId = jobid;
            this.poiName = poiName;
            this.picKey = picKey;
            this.thumbImage = thumbImage;
        }

        public String getThumbImage() {
            return this.thumbImage;
        }

        public String getUid() {
            return this.uid;
        }

        public String getJobId() {
            return this.jobId;
        }

        public String getPoiName() {
            return this.poiName;
        }

        public String getPicKey() {
            return picKey;
        }
    }
}
