/*
 * Checks the review progress of a task's uploaded photo and records a numeric state for the task
 * both as a posted event and in the database. queryTaskStatus reads the job id stored after sync
 * and asks the server; handleTaskResponse branches on job_level, reading level 3 from the job
 * status and level 0 from the parsed task detail and the photo matching the stored pano id. Each
 * outcome passes through updateState, which posts the state and then persists it. For state 10 the
 * inner photo id and pano id are saved first, so getPanoId returns a value afterwards. taskId and
 * the id fields are shared between a query and its callback.
 */
package com.baidu.panocam.app.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.app.activity.task.detail.TaskDetailModel;
import com.baidu.panocam.app.activity.task.detail.TaskResponseParser;
import com.baidu.panocam.app.activity.task.detail.UploadedPhotoModel;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.database.DatabaseManager;

import java.util.List;

import org.json.JSONObject;

public class TaskStatusTracker extends BasePresenter {

    public static final String TAG = TaskStatusTracker.class.getSimpleName();

    private long taskId;
    private String picId;
    private String panoId;
    private String workId;

    public TaskStatusTracker(Context context) {
        super(context, TAG);
    }

    /**
     * Without a stored job id, which is set after a successful sync, it posts (-1, 0) and stores
     * -1 without contacting the server.
     */
    public void queryTaskStatus(long taskId) {
        this.taskId = taskId;
        this.picId = DatabaseManager.getInstance().getJobId(taskId);
        if (TextUtils.isEmpty(picId)) {
            postEvent(-1, 0);
            saveUploadState(-1);
            return;
        }
        ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Logger.debug("", "respose is " + jsonObject.toString());
                handleTaskResponse(jsonObject);
            }

            // A request error only shows a toast; no event is posted and the stored state stays
            // unchanged.
            @Override
            public void onError(String s) {
                ToastUtil.show(context, "" + s);
                Logger.debug("", "onError is " + s);
            }
        };
        PaiApi.getInstance().checkVerifyState(picId, listener);
    }

    private void handleTaskResponse(JSONObject jsonObject) {
        int errno = jsonObject.optInt("errno");
        if (errno == 0) {
            JSONObject dataNode = jsonObject.optJSONObject("data");
            // data and data.job must be present. Job levels other than 3 and 0 leave the state
            // unchanged.
            int joblevel = dataNode.optJSONObject("job").optInt("job_level");
            switch (joblevel) {
                case 3:
                    handleJobStatus(dataNode);
                    break;
                case 0:
                    handleTaskDetail(jsonObject);
                    break;
            }
        } else {
            ToastUtil.show(context, "");
        }
    }

    private void handleJobStatus(JSONObject data) {
        try {
            JSONObject job = data.optJSONObject("job");
            JSONObject work = data.optJSONObject("work");
        // Job status 4, 5 or 6 maps to state 5, 8 to 8, and 10 to 10 only when the work info is
        // saved; any other status, or any exception, changes nothing.
        int jobStatus = job.optInt("status");
        switch (jobStatus) {
            case 4:
            case 5:
            case 6:
                updateState(5);
                break;
            case 8:
                updateState(8);
                break;
            case 10:
                if (saveWorkInfo(work)) {
                    updateState(10);
                }
                break;
            default:
                break;
        }
        } catch (Exception e) {
            // 忽略解析异常
        }
    }

    /**
     * The inner id is saved before the pano object is read, so a missing pano still leaves that id
     * stored but returns false, and state 10 is not recorded.
     */
    private boolean saveWorkInfo(JSONObject work) {
        try {
            workId = work.optString("");
            DatabaseManager.getInstance().setPicInnerId(taskId, workId);
            JSONObject pano = work.optJSONObject("pano");
            panoId = pano.optString("panoid");
            return true;
        } catch (Exception e) {
            Logger.info("" + e.toString());
            return false;
        }
    }

    /**
     * The event is posted before the state is written to the database.
     */
    private void updateState(int status) {
        postEvent(status, 0);
        saveUploadState(status);
    }

    public String getPanoId() {
        return panoId;
    }

    private void handleTaskDetail(JSONObject jsonObject) {
        TaskDetailModel task = new TaskResponseParser(context).parseResponse(jsonObject);
        int status = task.getTaskStatusCode();
        // Task status 2 or 3 maps to state 3, and 8 maps to 8; statuses 4 to 7 and 10 defer to the
        // matching photo's audit code; anything else changes nothing.
        switch (status) {
            case 2:
            case 3:
                updateState(3);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
                // 其中定义了更为详细的图片解析问题
                UploadedPhotoModel photoModel = findPhotoModel(task);
                handlePicStatus(photoModel, jsonObject);
                break;
            case 8:
                updateState(8);
                break;
        }
    }

    /**
     * 处理图片的审核状态
     */
    private void handlePicStatus(UploadedPhotoModel photoModel, JSONObject jsonObject) {
        // With no matching photo, nothing changes. Audit 0 gives state 5, audit 2 gives 8, and
        // audit 1 gives 10 only when the photo status is also 10, otherwise 5.
        if (photoModel != null) {
            int picStatus = photoModel.getAuditCode();
            Logger.info("查询图片状态为" + picStatus);
            switch (picStatus) {
                case 0:
                    updateState(5);
                    break;
                case 1:
                    // 图片需要判断是否是已经上传
                    int uplodaState = photoModel.getStatus();
                    if (uplodaState == 10) {
                        String picIid = photoModel.getPhotoIid();
                        DatabaseManager.getInstance().setPicInnerId(taskId, picIid);
                        panoId = photoModel.getPanoId();
                        updateState(10);
                    } else { // 仍然判定为未处理好。
                        updateState(5);
                    }
                    break;
                case 2:
                    updateState(8);
                    break;
            }
        }
    }


    /**
     * Returns the first photo whose id equals the pano id stored for the task. That stored id must
     * not be null whenever the list is non-null.
     */
    private UploadedPhotoModel findPhotoModel(TaskDetailModel task) {
        List<UploadedPhotoModel> photos = task.getPhotoModelList();
        if (photos != null) {
            String cPanoId = DatabaseManager.getInstance().getPanoId(taskId);
            final int size = photos.size();
            for (int i = 0; i < size; i++) {
                if (cPanoId.equals(photos.get(i).getPhotoId())) {
                    return photos.get(i);
                }
            }
        }
        return null;
    }

    private void saveUploadState(int photoStateUpload) {
        DatabaseManager.getInstance().setPicStatus(taskId, photoStateUpload);
    }

    public String getTaskPhotoId(long taskId) {
        return DatabaseManager.getInstance().getPicInnerId(taskId);
    }

    /**
     * Stays true until clearTask marks the failure tip as shown for that task; after that it
     * returns false.
     */
    public boolean isNotUploaded(long taskId) {
        return !DatabaseManager.getInstance().isFailedTipShown(taskId);
    }

    public void clearTask(long taskId) {
        DatabaseManager.getInstance().markFailedTipShown(taskId);
    }
}
