/*
 * Plain holder for one list row, filled through its setters; parse in MsgCenterModel sets every
 * field for message rows.
 */
package com.baidu.panocam.app.activity.msgcenter.model;

/**
 * One row of the message list: a message (TYPE_ITEM), a date separator (TYPE_DATE) or the
 * "load more" row (TYPE_MORE). A message's sub type tells where a tap on it leads.
 */
public class MsgInfo {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_DATE = 1;
    public static final int TYPE_MORE = 2;

    /**
     * parse copies the reply's type number into subType unchanged, so values outside these three
     * are stored as they come.
     */
    public static final int SUB_TASK = 1;
    public static final int SUB_HAND = 2;
    public static final int SUB_MARKET = 3;

    /**
     * Rows start as messages; a date or more row needs setItemType.
     */
    private int itemType = TYPE_ITEM;
    private int subType;
    private String title;
    private String comment;
    private String jobId;
    private String webUrl;
    /**
     * Holds already formatted yyyy-MM-dd text, not a time value.
     */
    private String date;
    /**
     * The server's total message count, copied by parse onto every row of a page; it is not the
     * size of that page.
     */
    private int totalCount;

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
