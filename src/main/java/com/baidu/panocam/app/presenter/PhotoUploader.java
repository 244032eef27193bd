/*
 * Uploads a task's photo and then syncs its location and place details to the server, reporting
 * progress through postEvent. uploadPhoto loads shared fields from the model and reverse-geocodes
 * the coordinates when the place name is empty; ensurePanoId then either reuses a pano id already
 * stored for the task or uploads the file. A successful upload stores the returned pano id and
 * share URL, after which syncPhotoInfo sends the metadata and stores the returned job id. In
 * posted events the first argument is 0 for the upload step and 1 for the sync step; the second is
 * -1 on failure, 0 when started and 1 on success, or 208 passed through from the sync response.
 * uploadTask is a separate path that reports only to the ShareCallback.
 */
package com.baidu.panocam.app.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.common.util.ParamSigner;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.database.DatabaseManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传新闪拍图片
 */
public class PhotoUploader extends BasePresenter {
    public static final String TAG = PhotoUploader.class.getSimpleName();
    private double lat;
    private String city;
    private String filePath;
    private long taskId;
    private double lon;
    private String poiType;
    private String poiAddress;
    private String poiName;
    private String panoId = "";
    private String jobId;
    private File photoFile;

    /**
     * Only the uploadTask path reports through this callback; the uploadPhoto path posts events
     * instead.
     */
    private ShareManager.ShareCallback listener;

    public PhotoUploader(Context context) {
        super(context, TAG);
    }


    /**
     * Always returns true, because every outcome arrives later as posted events from the
     * asynchronous requests.
     */
    public boolean uploadPhoto(PhotoFileModel photoModel) {
        loadPhotoModel(photoModel);
        if (TextUtils.isEmpty(poiName)) {
            Logger.info("poiname 为空，现在获取poiname，然后上传");
            fetchPoiName();
        } else {
            ensurePanoId();
        }
        return true;
    }

    /**
     * 从模型中加载图片信息
     */
    private void loadPhotoModel(PhotoFileModel photoModel) {
        // Overwrites every per-photo field that later callbacks read, so one instance should carry
        // one photo at a time; getPoiInfo must not return null.
        this.filePath = photoModel.getFilePath();
        photoFile = new File(filePath);
        taskId = photoModel.getTaskId();
        lat = photoModel.getPoiInfo().getLat();
        lon = photoModel.getPoiInfo().getLng();
        city = ProfileManager.getInstance().getUid();
        poiType = photoModel.getPoiInfo().getComment();
        poiAddress = photoModel.getPoiInfo().getAddress();
        poiName = photoModel.getPoiInfo().getName();
    }

    /**
     * 通过位置获取poiname
     */
    private void fetchPoiName() {
        ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // Only the first entry of result.pois is used; an empty array or a missing key
                    // throws JSONException, which is reported as upload failure (0, -1).
                    String poiInfo = jsonObject.getJSONObject("result").getJSONArray("pois").getString(0);
                    JSONObject poiJson = new JSONObject(poiInfo);
                    poiName = poiJson.getString("name");
                    Logger.info("" + poiName);
                    // 获取到poiname
                    ensurePanoId();
                } catch (JSONException e) {
                    e.printStackTrace();
                    postEvent(0, -1);
                }

            }

            @Override
            public void onError(String s) {
                postEvent(0, -1);
            }
        };
        // lat and lon must already be loaded by loadPhotoModel.
        PaiApi.getInstance().reverseGeocode(lat, lon, listener);

    }

    /**
     * A stored pano id means the file was already uploaded for this task, so upload success is
     * posted and the sync runs directly.
     */
    private  void ensurePanoId() {
        // 如果存在 pid ，直接同步信息
        panoId = DatabaseManager.getInstance().getPanoId(taskId);
        if (TextUtils.isEmpty(panoId)) {
            uploadImage();
        } else {
            Logger.debug(TAG, " 图片已经上传过：PID=" + panoId);
            postEvent(0, 1);
            syncPhotoInfo();
        }
        // Posted after either branch, so on the reuse path the started event (0, 0) follows the
        // success event (0, 1).
        postEvent(0, 0);
    }

    public void setListener(ShareManager.ShareCallback lis) {
        this.listener = lis;
    }

    /**
     * 上传图片
     */
    protected void uploadImage() {
        HashMap<String, String> params = buildParams();

        ResponseListener<JSONObject> resListener = new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Logger.debug(TAG, "upload file response is " + jsonObject);
                handleUploadResponse(jsonObject);
            }

            @Override
            public void onError(String s) {
                postEvent(0, -1);
            }
        };
        // A false return means the request never started, so failure is posted at once instead of
        // through onError.
        if (!PaiApi.getInstance().uploadFile(photoFile, params, resListener, "image/jpeg")) {
            postEvent(0, -1);
        }
    }

    /**
     * Loads the task from the database and uploads it with the same parameters, but sends the raw
     * response to the ShareCallback without storing a pano id or running the sync; findTaskById
     * must return a task.
     */
    public void uploadTask(long taskId) {

        PhotoFileModel task = DatabaseManager.getInstance().findTaskById(taskId);

        loadPhotoModel(task);

        HashMap<String, String> params = buildParams();

        ResponseListener<JSONObject> resListener = new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Logger.debug(TAG, "upload file response is " + jsonObject);
                notifySuccess( jsonObject);
            }

            @Override
            public void onError(String s) {
                notifyError(s);
            }
        };
        if (!PaiApi.getInstance().uploadFile(photoFile, params, resListener, "image/jpeg")) {
            notifyError(null);
        }
    }

    /**
     * The share position array for the task must hold at least four values. For example, pos[2] =
     * 300 and pos[3] = 50 give starty "250.0" and offsety "50.0".
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        float [] pos = DatabaseManager.getInstance().getSharePosition(taskId);
        params.put("startx", "" + pos[0]);
        params.put("", "" + pos[1]);
        params.put("starty", "" + (pos[2] - pos[3]));
        params.put("offsety", "" + pos[3]);
        params.put("lon", "" + lon);
        params.put("lat", "" + lat);

        params.put("",  ParamSigner.getSignature());
        return params;
    }

    private void handleUploadResponse(JSONObject jsonObject) {
        // Success requires a non-empty pano id; the share URL is saved before the sync starts.
        if (parseUploadResult(jsonObject)) {
            // 上传成功，正在进行同步操作。
            saveShareUrl(jsonObject);
            postEvent(0, 1);
            syncPhotoInfo();
        } else {
            postEvent(0, -1);
        }
    }
    /**
     * 将产生的分享链接保存
     */
    private void saveShareUrl(JSONObject jsonObject) {
        ShareManager shareModel = new ShareManager(context);
        String url = shareModel.buildShareUrl(this.taskId, jsonObject);
        // The URL is saved only when buildShareUrl returns a non-empty string.
        if (!TextUtils.isEmpty(url)) { // 保存到数据库
            DatabaseManager.getInstance().setShareUrl(taskId, url);
        }
    }

    /**
     * Does nothing when setListener was never called.
     */
    private void notifySuccess(JSONObject jsonObject) {
        if (listener != null) {
            listener.onSuccess(jsonObject);
        }
    }
    /**
     * errorMsg is null when the upload request could not be started.
     */
    private void notifyError(String errorMsg) {
        if (listener != null) {
            listener.onFailure(errorMsg);
        }
    }

    /**
     * Sends panoId together with the place fields, so it must run only after panoId has been set
     * by the database lookup or by the upload response.
     */
    private void syncPhotoInfo() {
        ResponseListener<JSONObject> resListener = new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // 数据处理
                Logger.debug(TAG, "sync info response is " + jsonObject);
                // A result of 0 becomes the sync success event (1, 1); -1 and 208 are posted
                // unchanged.
                int syncCode = parseSyncResult(jsonObject);
                if (syncCode == 0) {
                    postEvent(1, 1);
                } else {
                    postEvent(1, syncCode);
                }
            }

            @Override
            public void onError(String s) {
                Logger.debug(TAG, "syncPhotoInfo error" + s);
                postEvent(1, -1);
            }
        };

        boolean isStart = PaiApi.getInstance().uploadPhoto(filePath,
                poiAddress, poiName, poiType, city, panoId,
                lon, lat, resListener);
        // The started event (1, 0) is posted only when the request was actually sent.
        if (isStart) {
            postEvent(1, 0);
        } else {
            postEvent(1, -1);
        }
    }

    /**
     * 解析同步结果错误号
     */
    private int parseSyncResult(JSONObject jsonObject) {
        // With errno 0 and a non-empty data.job_id, the job id and the user id held in city are
        // stored for the task and 0 is returned; a missing or empty job_id gives -1.
        int errorCode = jsonObject.optInt("errno");
        if (errorCode == 0) {
            try { // 数据解析的错误
                jobId = jsonObject.getJSONObject("data").getString("job_id");
            } catch (JSONException e) {
                return -1;
            }
            if (!TextUtils.isEmpty(jobId)) {
                DatabaseManager.getInstance().setJobId(taskId, jobId);
                DatabaseManager.getInstance().setPicUserId(taskId, city);
                return 0;
            }
        } else {
            String errMsg = jsonObject.optString("errmsg");
            // Code 208 is returned as is without a toast; any other nonzero errno shows errmsg and
            // maps to -1.
            if (errorCode != 208) ToastUtil.show(context, errMsg);
            return errorCode == 208 ? errorCode : -1;
        }
        return -1;
    }

    /**
     * 当图片上传到服务器时，服务器返回的结果
     */
    private boolean parseUploadResult(JSONObject jsonObject) {
        Logger.debug(TAG, " parseUploadPhotoJson" + jsonObject.toString());
        // The upload response uses "code" and result.panoid, unlike the sync response, which uses
        // errno and data.job_id.
        int errno = jsonObject.optInt("code");
        if (errno == 0) {
            try {
                panoId = jsonObject.getJSONObject("result").getString("panoid");
            } catch (JSONException e) {
                Logger.debug(TAG, "" + e.toString());
                return false;
            }
            if (!TextUtils.isEmpty(panoId)) {
                DatabaseManager.getInstance().setPanoId(taskId, panoId);
                return true;
            } else {
                return false;
            }
        } else { // 上传失败
            String message = jsonObject.optString("errmsg");
            ToastUtil.show(context, message);
            return false;
        }
    }

    /**
     * Cancels any pending file request for the given path; it does not start an upload.
     */
    public void uploadFromPath(String fileName) {
        File file = new File(fileName);
        PaiApi.getInstance().cancelFileRequest(file);
    }
}
