/*
 * Holds one task's detail for the detail screen. TaskResponseParser fills it through the setters,
 * and the screen reads it through the plain getters and the alias getters near the end. Most
 * getters return a field as stored, but three work out their result. The remaining-days text is
 * computed from the expiry on every call. The pano id and photo iid getters search the uploaded
 * photo list for the first photo with audit code 1 and write what they find back into their field.
 * Because of that write-back, a value passed to setPanoId or setPhotoIid comes back only when no
 * photo in the list has audit code 1.
 */
package com.baidu.panocam.app.activity.task.detail;

import java.util.Date;
import java.util.List;

import com.baidu.util.Logger;

/**
 * 功能描述: 任务详情model
 */

public class TaskDetailModel {
    private static final String TAG = TaskDetailModel.class.getSimpleName();
    private String taskId = "";  // 任务ID
    private String taskName = "";  // 任务名称
    /**
     * calcRemainingDays reads this as seconds since the epoch, so the parser's expire_time value
     * is expected in seconds.
     */
    private long expireTime = System.currentTimeMillis();  // 任务截止日期
    private String countdown = ""; // 任务倒计时
    /**
     * The default of 200 matches the fallback the parser uses when reward_integer is missing.
     */
    private long integralReward = 200;  // 任务完成后奖励的积分，带默认值
    /**
     * The default of 1 matches the parser's fallback when the status key is missing.
     */
    private int taskStatusCode = 1;  // 状态码
    private String taskStatus = ""; // 任务状态
    private String auditDesc = ""; // 不通过原因
    private int uploadedNum = 0; // 已上传数量
    private int leftNum = 0; // 任务剩余提交数量 left_num
    private int passNum = 0; // 审核通过数量
    private int notSubmittedNum = 0; // 未提审数量
    private int noPassNum = 0; // 审核不通过数量
    private String taskType = ""; // 任务类型
    /**
     * Both bounds default to 1, the same fallback the parser uses for min_num and max_num.
     */
    private int minNum = 1; // 最小数量
    private int maxNum = 1; // 最大数量
    private long reward = 0;    // 积分奖励
    private String taskAddress = ""; // 任务所在地址
    private double latitude = 0.00;  // 任务所在位置
    private double longitude = 0.00; // 任务所在位置
    /**
     * Set by the parser from the first photo whose status is 10, then overwritten by getPanoId
     * whenever the list holds a photo with audit code 1.
     */
    private String pid = ""; // 全景图id
    private String taskCountdown = ""; // 任务截止倒计时
    private String requirement = ""; // 任务要求
    private String nameRule = ""; // 命名规则
    private String shootNum = ""; // 拍摄数量
    /**
     * Stays null until setPhotoModelList is called, so every reader of it checks for null first.
     */
    private List<UploadedPhotoModel> photoModelList = null; // 已上传图片列表



    /**
     * Returns whole days left until endTime, given in seconds, with a partial day counted as a
     * full one and a past deadline clamped to 0. It works by splitting the millisecond difference
     * into days, hours, minutes and seconds.
     */
    private long calcRemainingDays(long endTime) {
        long diff = 0;
        try {
            Date dateFuture = new Date(1000 * endTime);
            Date dateNow = new Date(System.currentTimeMillis());
            diff = dateFuture.getTime() - dateNow.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each smaller unit subtracts what the larger units already hold. For example, a diff of
        // 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second.
        long resultDay = (diff / (1000 * 60 * 60 * 24));
        long resultHour = (diff / (1000 * 60 * 60) - 24 * resultDay);
        long resultMinute = (diff / (1000 * 60) - 24 * resultDay * 60 - 60 * resultHour);
        long resultS = (diff / (1000) - 24 * resultDay * 60 * 60 - 60 * resultHour * 60 - 60 * resultMinute);
        Logger.log("devlog", "" + resultDay + "" + resultHour + "" + resultMinute + "" + resultS + "");
        // Integer division truncates toward zero. A diff of -30 minutes therefore gives 0 days, 0
        // hours and -30 minutes, and the negative part clamps the result to 0.
        if (resultDay < 0 || resultHour < 0 || resultMinute < 0 || resultS < 0) {
            resultDay = 0;
        } else if ((resultHour + resultMinute + resultS) != 0) {
            resultDay += 1; // 不满1天，按一天算
        }
        return resultDay;
    }

    /**
     * Scans in list order for the first photo with audit code 1 and stores its pano id in pid
     * before returning it. If no photo matches, it returns whatever pid last held.
     */
    public String getPanoId() {
        if (photoModelList != null) {
            for (int i = 0; i < photoModelList.size(); i++) {
                UploadedPhotoModel model = photoModelList.get(i);
                if (model.getAuditCode()== 1) {
                    pid = model.getPanoId();
                    break;
                }
            }
        }
        return pid;
    }

    public void setPanoId(String pid) {
        this.pid = pid;
    }

    private String photoIid = "";
    /**
     * Same search as getPanoId, done separately, so both return values from the same first passed
     * photo when one exists.
     */
    public String getPhotoIid() {
        if (photoModelList != null) {
            for (int i = 0; i < photoModelList.size(); i++) {
                UploadedPhotoModel model = photoModelList.get(i);
                if (model.getAuditCode()== 1) {
                    photoIid = model.getPhotoIid();
                    break;
                }
            }
        }
        return photoIid;
    }

    public void setPhotoIid(String photoIid) {
        this.photoIid = photoIid;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * 返回剩余天数文本
     */
    public String getRemainingDaysText() {
        // Produces the decimal count, for example "3", computed again against the current clock on
        // each call.
        long remainingDays = calcRemainingDays(expireTime);
        String deadline = "" + remainingDays + "";
        return deadline;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getIntegralReward() {
        return integralReward;
    }

    public void setIntegralReward(long integralReward) {
        this.integralReward = integralReward;
    }

    /**
     * 任务完成状态码
     */
    public int getTaskStatusCode() {
        return taskStatusCode;
    }

    public void setTaskStatusCode(int taskStatusCode) {
        this.taskStatusCode = taskStatusCode;
    }

    public void setLeftNum(int leftNum) {
        this.leftNum = leftNum;
    }

    public int getUploadedNum() {
        return uploadedNum;
    }

    public void setUploadedNum(int uploadedNum) {
        this.uploadedNum = uploadedNum;
    }

    public int getPassNum() {
        return passNum;
    }

    public int getNotSubmittedNum() {
        return notSubmittedNum;
    }

    public void setNotSubmittedNum(int notSubmittedNum) {
        this.notSubmittedNum = notSubmittedNum;
    }

    public void setNoPassNum(int noPassNum) {
        this.noPassNum = noPassNum;
    }

    public void setPassNum(int passNum) {
        this.passNum = passNum;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public int getMinNum() {
        return minNum;
    }

    public void setMinNum(int minNum) {
        this.minNum = minNum;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    public String getTaskAddress() {
        return taskAddress;
    }

    public void setTaskAddress(String taskAddress) {
        this.taskAddress = taskAddress;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Takes a float, and the parser casts to float before calling, so the stored coordinate
     * carries only float precision; setLatitude below works the same way.
     */
    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public String getShootNum() {
        return shootNum;
    }

    public void setShootNum(String shootNum) {
        this.shootNum = shootNum;
    }

    public String getNameRule() {
        return nameRule;
    }

    public void setNameRule(String nameRule) {
        this.nameRule = nameRule;
    }

    public String getRequirement() {
        return requirement;
    }

    public void setRequirement(String requirement) {
        this.requirement = requirement;
    }

    public String getTaskCountdown() {
        return taskCountdown;
    }

    public void setTaskCountdown(String taskCountdown) {
        this.taskCountdown = taskCountdown;
    }

    public List<UploadedPhotoModel> getPhotoModelList() {
        return photoModelList;
    }

    public void setPhotoModelList(List<UploadedPhotoModel> photoModelList) {
        this.photoModelList = photoModelList;
    }

    // The names the detail screen reads these fields by.
    public int getMinShootCount() { return minNum; }
    public int getMaxShootCount() { return maxNum; }
    public long getIntegralPerPhoto() { return integralReward; }
    public List<UploadedPhotoModel> getUploadedPhotos() { return photoModelList; }
    /**
     * Returns the numeric status code, not the taskStatus string.
     */
    public int getTaskStatus() { return taskStatusCode; }
    /**
     * getPid and getIid go through the searching getters, so they carry the same write-back into
     * pid and photoIid.
     */
    public String getPid() { return getPanoId(); }
    public String getIid() { return getPhotoIid(); }
    /**
     * getUploadedCount and getPhotoCount both return uploadedNum, which the parser sets to the
     * full list size, including photos whose audit code is outside 0 to 2.
     */
    public int getUploadedCount() { return uploadedNum; }
    public int getPhotoCount() { return uploadedNum; }
    public String getCountdownText() { return getRemainingDaysText(); }
    public int getPassedCount() { return passNum; }
    /**
     * Returns the countdown text from the task intro, not the computed remaining days.
     */
    public String getTimeRequirement() { return taskCountdown; }
    public String getShootRequirement() { return requirement; }
    public String getNameRequirement() { return nameRule; }
    public String getCountRequirement() { return shootNum; }

    @Override
    public String toString() {
        // Reads fields directly, so pid and photoIid show their last stored values, joined with no
        // separator under the pid label.
        return "TaskDetailModel{" +
                "taskId='" + taskId + '\'' +
                ", taskName='" + taskName + '\'' +
                ", expireTime=" + expireTime +
                ", countdown='" + countdown + '\'' +
                ", integralReward=" + integralReward +
                ", taskStatusCode=" + taskStatusCode +
                ", taskStatus='" + taskStatus + '\'' +
                ", auditDesc='" + auditDesc + '\'' +
                ", uploadedNum=" + uploadedNum +
                ", leftNum=" + leftNum +
                ", passNum=" + passNum +
                ", notSubmittedNum=" + notSubmittedNum +
                ", noPassNum=" + noPassNum +
                ", taskType='" + taskType + '\'' +
                ", minNum=" + minNum +
                ", maxNum=" + maxNum +
                ", reward=" + reward +
                ", taskAddress='" + taskAddress + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", pid='" + pid + photoIid + '\'' +
                ", taskCountdown='" + taskCountdown + '\'' +
                ", requirement='" + requirement + '\'' +
                ", nameRule='" + nameRule + '\'' +
                ", shootNum='" + shootNum + '\'' +
                ", photoModelList=" + photoModelList +
                '}';
    }
}
