/*
 * Plain holder for one album picture parsed by the album adapter: key, thumbnail URL, name, audit
 * result and an optional pid and iid. Fields keep their defaults until set, and pid and iid stay
 * null when the reply lacks their keys.
 */
package com.baidu.panocam.app.activity.detail;

public class PicInfo {
    private String picKey = null;
    private String thumbUrl = null;
    private String name = null;
    /**
     * Stays -1 until set; the album parser always sets it from audit_result.
     */
    private int auditResult = -1;
    private String pid = null;
    private String iid = null;

    public String getPicKey() {
        return picKey;
    }

    public void setPicKey(String picKey) {
        this.picKey = picKey;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getIid() {
        return iid;
    }

    public void setIid(String iid) {
        this.iid = iid;
    }

    public int getAuditResult() {
        return auditResult;
    }

    public void setAuditResult(int auditResult) {
        this.auditResult = auditResult;
    }
}
