/*
 * Holds everything one social share needs: text, title, link, an image as a Bitmap or a Uri, email
 * bodies, a location, plus WeChat- and QQ-specific settings. Nearly every member is a plain field
 * with its own getter and setter, so the object is filled in piece by piece before the share runs.
 * The only derived value is the email body, which is picked by Android version and falls back to
 * the text and link when no body is set.
 */
package com.baidu.frontia.api;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public class FrontiaSocialShareContent {
    private Location location = null;

    private Bitmap imageData;

    private String content;

    private String richEmailBody;

    private Uri imageUri;

    private String title;

    private String emailBody;

    private String linkUrl;

    /**
     * Starts at 100; the setter stores any value without a range check.
     */
    private int compressDataQuality = 100;

    /**
     * Defaults to the URL type; any other int can be set, including ones not listed in
     * FrontiaIMediaObject.
     */
    private int wxMediaObjectType = FrontiaIMediaObject.TYPE_URL;

    private String wxMediaContentPath;

    private byte[] wxMediaContent;

    private int qqRequestType = FrontiaIQQReqestType.TYPE_DEFAULT;

    private int qqFlagType = FrontiaIQQFlagType.TYPE_DEFAULT;

    /**
     * Int codes accepted for wxMediaObjectType; the codes are not contiguous.
     */
    public static interface FrontiaIMediaObject {

        public static final int TYPE_TEXT = 1;

        public static final int TYPE_IMAGE = 2;

        public static final int TYPE_URL = 5;

        public static final int TYPE_EMOJI = 8;
    }

    public static interface FrontiaIQQReqestType {
        public static final int TYPE_DEFAULT = 1;

        public static final int TYPE_IMAGE = 5;
    }

    /**
     * The non-default values are separate bits (1 and 2), so both can be set at once as 3; the
     * default 0 sets neither.
     */
    public static interface FrontiaIQQFlagType {

        public static final int TYPE_DEFAULT = 0;

        public static final int TYPE_POPUPQZONE = 1;

        public static final int TYPE_HIDEQZONE = 1 << 1;
    }

    public int getQQRequestType() {
        return qqRequestType;
    }

    public void setQQRequestType(int reqType) {
        qqRequestType = reqType;
    }

    public int getQQFlagType() {
        return qqFlagType;
    }

    public void setQQFlagType(int flagType) {
        qqFlagType = flagType;
    }

    public int getWXMediaObjectType() {
        return wxMediaObjectType;
    }

    public void setWXMediaObjectType(int type) {
        wxMediaObjectType = type;
    }

    public byte[] getWXMediaContent() {
        return wxMediaContent;
    }

    public void setWXMediaContent(byte[] bytes) {
        wxMediaContent = bytes;
    }

    public String getWXMediaContentPath() {
        return wxMediaContentPath;
    }

    public void setWXMediaContentPath(String path) {
        wxMediaContentPath = path;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * On API 16 and up the rich body is used and the plain body is ignored, even if the rich one
     * is empty. Below 16 only the plain body is used. If the chosen body is null or empty, the
     * result is content, CRLF, then link, so content "Hi" and link "x" give "Hi\r\nx".
     */
    public String getEmailBody() {
        String body = emailBody;
        if (Build.VERSION.SDK_INT >= 16) {
            body = richEmailBody;
        }
        return TextUtils.isEmpty(body) ? (getContent() + "\r\n" + getLinkUrl()) : body;
    }

    /**
     * The rich text comes first and the plain text second; getEmailBody picks between them by API
     * level.
     */
    public void setEmailBody(String richEmailText, String plainEmailText) {
        this.richEmailBody = richEmailText;
        this.emailBody = plainEmailText;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public Bitmap getImageData() {
        return imageData;
    }

    public void setImageData(Bitmap image) {
        imageData = image;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public int getCompressDataQuality() {
        return compressDataQuality;
    }

    public void setCompressDataQuality(int quality) {
        compressDataQuality = quality;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Lists only title, content, link and image Uri; the other fields are left out.
     */
    public String toString() {
        return "Title:" + title + " Content: " + content + " linkUrl: " + linkUrl + " mImageUri: " + imageUri;
    }
}
