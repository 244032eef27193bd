/*
 * Turns the task detail JSON response into a TaskDetailModel. parseResponse checks errno first,
 * then reads data.job through parseJob for the task's own fields and data.pics through parsePics
 * for the photo list and its audit counts. Missing sections are skipped, and the model keeps its
 * defaults for them. One model is created per parser and every call writes into that same
 * instance, so a second parse overwrites only the fields the new response carries. A JSONException
 * ends the current section, and the exception is only printed.
 */
package com.baidu.panocam.app.activity.task.detail;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.baidu.util.Logger;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.app.activity.task.TaskTypeHelper;

/**
 * 功能描述: 任务详情接口返回解析
 */
public class TaskResponseParser {
    /**
     * Used only to show the error toast.
     */
    private Context context;
    private TaskDetailModel task;
    private String taskId;
    private String taskName;
    private long expireTime;
    private long rewardIntegral;
    private int leftNum;
    private String taskType;
    private int minNum;
    private int maxNum;
    private String taskAddress;
    /**
     * Coordinates persist between calls: when a job has no location array, the values from an
     * earlier parse, or 0.0 at first, are written again.
     */
    private double latitude;
    private double longitude;
    private List<UploadedPhotoModel> photoModelList;

    public TaskResponseParser(Context context) {
        this.context = context;
        task = new TaskDetailModel();
    }

    /**
     * Returns the same model instance on every path, so a failed check or a missing data object
     * yields defaults or earlier values rather than null.
     */
    public TaskDetailModel parseResponse(JSONObject response) {
        if (!checkResponse(response)) {
            return task;
        }
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            Logger.log("devlog", "");
            return task;
        }

        if (data.has("job")) {
            JSONObject job = data.optJSONObject("job");
            if (job != null) {
                parseJob(job);
            }
        }

        if (data.has("pics")) {
            JSONArray pics = data.optJSONArray("pics");
            if (pics != null) {
                parsePics(pics);
            }
        }
        if (task != null) {
            Logger.log("devlog", "task:" + task.toString());
        }
        return task;
    }

    private boolean checkResponse(JSONObject response) {
        // A missing errno reads as -1 and counts as a failure; only 0 passes. The toast shows the
        // code, and errmsg goes only to the log.
        int errno = response.optInt("errno", -1);
        String errmsg = response.optString("errmsg", "");
        if (errno != 0) {
            ToastUtil.show(context, "" + errno);
            Logger.log("devlog", "errMsg:" + errmsg);
            return false;
        }
        return true;
    }

    private void parseJob(JSONObject job) {
        try {
            taskId = job.optString("");
            taskName = job.optString("name");
            task.setTaskId(taskId);
            task.setTaskName(taskName);
            // A missing expire_time reads as 0, which the model treats as already past, giving 0
            // remaining days.
            expireTime = job.optLong("expire_time");
            rewardIntegral = job.optInt("reward_integer", 200);
            int taskStatusCode = job.optInt("status", 1);
            leftNum = job.optInt("left_num");
            //未审核/审核通过/审核未通过数量需要根据实际上传图片进行累计得到
            task.setExpireTime(expireTime);
            task.setIntegralReward(rewardIntegral);
            task.setTaskStatusCode(taskStatusCode);
            task.setLeftNum(leftNum);
            // The numeric job_type, defaulting to 1, is mapped to a display name by
            // TaskTypeHelper.
            int taskTypeCode = job.optInt("job_type", 1);
            taskType = TaskTypeHelper.getTypeName(taskTypeCode);
            minNum = job.optInt("min_num", 1);
            maxNum = job.optInt("max_num", 1);
            task.setTaskType(taskType);
            task.setMinNum(minNum);
            task.setMaxNum(maxNum);

            // optString returns an empty string for absent keys, so missing parts drop out. A city
            // "A", no district and a street "B" join to "AB".
            String city = job.optString("city");
            String district = job.optString("district");
            String street = job.optString("street");
            String street_number = job.optString("street_number");
            String tempTaskAddress = city + district + street + street_number;

            // 任务所在地址
            taskAddress = job.optString("address");
            if (TextUtils.isEmpty(taskAddress)) {// 如果空的话，取上面拼接的地址
                taskAddress = tempTaskAddress;
            }
            // The array holds longitude at index 0 and latitude at index 1, and optDouble yields
            // NaN for an absent index. A non-array value makes getJSONArray throw, which skips the
            // address, coordinates and intro below.
            if (job.has("")) {
                JSONArray loc = job.getJSONArray("");
                longitude = loc.optDouble(0);
                latitude = loc.optDouble(1);
            }
            task.setTaskAddress(taskAddress);
            task.setLatitude((float) latitude);
            task.setLongitude((float) longitude);

            // 任务介绍
            JSONObject introduceJson = job.optJSONObject("intro");
            if (introduceJson != null) {
                String taskCountdown = introduceJson.optString("countdown");
                task.setTaskCountdown(taskCountdown);

                // Items are joined with newlines, so ["a","b","c"] becomes "a\nb\nc". An empty
                // array stores an empty string, replacing any earlier text.
                JSONArray requirement = introduceJson.optJSONArray("requirement");
                if (requirement != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < requirement.length(); i++) {
                        sb.append(requirement.opt(i));
                        if (i < requirement.length() - 1) {
                            sb.append("\n");
                        }
                    }
                    task.setRequirement(sb.toString());
                }

                // Same newline join as the requirement list.
                JSONArray nameRule = introduceJson.optJSONArray("namerule");
                if (nameRule != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < nameRule.length(); i++) {
                        sb.append(nameRule.opt(i));
                        if (i < nameRule.length() - 1) {
                            sb.append("\n");
                        }
                    }
                    task.setNameRule(sb.toString());
                }

                // Same newline join as the requirement list.
                JSONArray nums = introduceJson.optJSONArray("nums");
                if (nums != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < nums.length(); i++) {
                        sb.append(nums.opt(i));
                        if (i < nums.length() - 1) {
                            sb.append("\n");
                        }
                    }
                    task.setShootNum(sb.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parsePics(JSONArray pics) {
        // Makes sure only the first photo with status 10 sets the task's pano id and iid.
        boolean isFirstPhoto = true;
        int notSubmittedNum = 0;
        int passNum = 0;
        int noPassNum = 0;
        try {
            // A fresh list on each call replaces the previous photo list rather than appending to
            // it.
            photoModelList = new ArrayList<>();
            if (pics != null) {
                for (int i = 0; i < pics.length(); i++) {
                    // getJSONObject throws when an element is not an object. The catch then skips
                    // the counts and the setPhotoModelList call, so the task keeps its previous
                    // values.
                    JSONObject pic = pics.getJSONObject(i);
                    if (pic != null) {
                        UploadedPhotoModel model;
                        String photoId = pic.optString("");
                        String thumbURL = pic.optString("thumb_url");
                        String name = pic.optString("name");
                        int auditResult = pic.optInt("audit_result");
                        String auditDesc = pic.optString("audit_desc");
                        String pid = pic.optString("panoid");
                        String iid = pic.optString("");
                        int status = pic.optInt("status");
                        if (status==10&&isFirstPhoto){
                            isFirstPhoto = false;
                            task.setPanoId(pid);
                            task.setPhotoIid(iid);
                        }
                        model = new UploadedPhotoModel();
                        model.setPhotoId(photoId);
                        model.setThumbImageURL(thumbURL);
                        model.setName(name);
                        model.setStatus(status);
                        model.setAuditCode(auditResult);
                        model.setAuditDesc(auditDesc);
                        model.setPanoId(pid);
                        model.setPhotoIid(iid);
                        // Tallies by audit result. Results [0,1,1,2,5] give 1 not submitted, 2
                        // passed and 1 not passed, while all 5 photos still enter the list.
                        switch (auditResult) {
                            case 0:
                                ++notSubmittedNum;
                                break;
                            case 1:
                                ++passNum;
                                break;
                            case 2:
                                ++noPassNum;
                                break;
                        }
                        photoModelList.add(model);
                    }
                }
                task.setNotSubmittedNum(notSubmittedNum);
                task.setPassNum(passNum);
                task.setNoPassNum(noPassNum);
                // The uploaded count is the whole list size, so it includes photos with audit
                // codes the switch does not count.
                task.setUploadedNum(photoModelList.size());
            }
            task.setPhotoModelList(photoModelList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
