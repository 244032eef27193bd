/*
 * Holds one uploaded photo parsed from an element of the pics array. The adapter reads it for
 * display, and TaskDetailModel reads it to find the first passed photo. Audit code 0 means not
 * reviewed, 1 passed and 2 rejected, following the adapter's branches; the parser counts photos by
 * these three values.
 */
package com.baidu.panocam.app.activity.task.detail;

/**
 * 功能描述: 图片对象
 */

public class UploadedPhotoModel {
    private String photoId = "";
    private String name = ""; // 名称
    /**
     * The parser treats status 10 as the mark for the photo that supplies the task's pano id.
     */
    private int status = 0; // 状态
    private String thumbImageURL = ""; // 缩略图URL
    private int auditCode = 0;  // 审核结果状态
    private String auditDesc = "";  // 审核失败原因
    /**
     * The adapter looks up the local file by this id when the network thumbnail fails.
     */
    private String panoId = "";  // 全景图id
    private String photoIid = "";

    public String getPanoId() {
        return panoId;
    }

    public void setPanoId(String panoId) {
        this.panoId = panoId;
    }

    public String getPhotoIid() {
        return photoIid;
    }

    public void setPhotoIid(String photoIid) {
        this.photoIid = photoIid;
    }

    public String getThumbImageURL() {
        return thumbImageURL;
    }

    public void setThumbImageURL(String thumbImageURL) {
        this.thumbImageURL = thumbImageURL;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getPhotoId() {
        return photoId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAuditCode(int auditCode) {
        this.auditCode = auditCode;
    }

    public void setAuditDesc(String auditDesc) {
        this.auditDesc = auditDesc;
    }

    /**
     * Returns an empty string for every code. The adapter then replaces the text for codes 0 to 2.
     */
    public String getAuditResultText() {
        String resultText = "";
        switch (auditCode) {
            case 0:
                resultText = "";
                break;
            case 1:
                resultText = "";
                break;
            case 2:
                resultText = "";
                break;
            default:
                resultText = "";
                break;
        }
        return resultText;
    }

    public int getAuditCode() {
        return auditCode;
    }

    public String getAuditDesc() {
        return auditDesc;
    }

    @Override
    public String toString() {
        // panoId and photoIid are joined with no separator under the pid label.
        return "UploadedPhotoModel{" +
                "photoId='" + photoId + '\'' +
                ", name='" + name + '\'' +
                ", status='" + status + '\'' +
                ", thumbImageURL='" + thumbImageURL + '\'' +
                ", auditCode=" + auditCode +
                ", auditDesc='" + auditDesc + '\'' +
                ", pid='" + panoId + photoIid + '\'' +
                '}';
    }
}
