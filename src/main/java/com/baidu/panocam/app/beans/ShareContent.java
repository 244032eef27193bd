/*
 * Plain mutable holder for the text, link and image fields of one share; setters store values
 * unchecked, so each getter returns null until its setter has run.
 */
package com.baidu.panocam.app.beans;

public class ShareContent {
    private String title;
    private String text;
    private String url;
    private String imageUrl;
    private String src;
    private String imagePath;

    public String getSrc() {
        return src;
    }

    public void setSrc(String mSrc) {
        this.src = mSrc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String mTitle) {
        this.title = mTitle;
    }

    public String getText() {
        return text;
    }

    public void setText(String mText) {
        this.text = mText;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String mUrl) {
        this.url = mUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String mImageUrl) {
        this.imageUrl = mImageUrl;
    }


    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String mImagePath) {
        this.imagePath = mImagePath;
    }
}
