/*
 * Carries share content between components as a Parcelable so it can travel in an Intent extra: a
 * title, a link, text and three possible image sources. Writing and reading must stay mirrored.
 * Five strings go out as one array in a fixed order, followed by the resource id, and the Parcel
 * constructor reads them back in that same order.
 */
package com.baidu.panocam.middleframe.socialisation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Share object, used for sharing.
 */

public class ShareObject implements Parcelable {

    private String title;
    private String url;
    private String text;
    private String imagePath;
    private String imageUrl;
    /**
     * Stays 0 unless it is restored from a Parcel; SinaShareActivity treats only positive values
     * as a resource id.
     */
    private int imageResId;

    public ShareObject() {

    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String mURL) {
        this.url = mURL;
    }

    public String getText() {
        return text;
    }

    public void setText(String mText) {
        this.text = mText;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String mImagePath) {
        this.imagePath = mImagePath;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String mImageUrl) {
        this.imageUrl = mImageUrl;
    }

    public int getImageResId() {
        return imageResId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flags are 0.
        return 0;
    }

    /**
     * Android rebuilds the object through this field, for example when getParcelableExtra reads it
     * back out of an Intent.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ShareObject createFromParcel(Parcel in) {
            return new ShareObject(in);
        }

        @Override
        public ShareObject[] newArray(int size) {
            return new ShareObject[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array order is the wire format; adding a field means enlarging the array both here
        // and in the Parcel constructor.
        String[] strings = new String[5];
        strings[0] = title;
        strings[1] = url;
        strings[2] = text;
        strings[3] = imagePath;
        strings[4] = imageUrl;
        dest.writeStringArray(strings);
        dest.writeInt(imageResId);
    }

    public ShareObject(Parcel in) {
        // readStringArray fills a preallocated array whose length must equal the number of strings
        // written, which is 5.
        String[] strings = new String[5];
        in.readStringArray(strings);
        title = strings[0];
        url = strings[1];
        text = strings[2];
        imagePath = strings[3];
        imageUrl = strings[4];
        imageResId = in.readInt();
    }
}
