/*
 * Stored as an ImageView's tag, it records which key the view should show and asks the loader for
 * that bitmap, falling back to a placeholder or an empty image. attach creates the tag and keeps
 * the view registered with the loader while it sits in a window; bind sets the key and displays at
 * once. After a background load, the loader calls isSameKey and then posts updateIfSameKey to the
 * view. That call checks the key again under the same lock, so a late result cannot overwrite a
 * view rebound to another key.
 */
package com.baidu.loader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public class ImageLoadTag {
    /**
     * A one-element array that holds the current key and is also the lock for reading and writing
     * it.
     */
    private String currentKeys[] = {null};
    private ListImageLoader loader = null;
    /**
     * -1 means no placeholder, so display clears the image instead.
     */
    private int placeholderResId = -1;

    public ImageLoadTag(ListImageLoader parser) {
        loader = parser;
    }

    private void setKeyAndDisplay(ImageView iv, String key) {
        synchronized (currentKeys) {
            currentKeys[0] = key;
            display(iv, key);
        }
    }

    private boolean display(ImageView iv, String key) {
        boolean hasChanged = false;
        if (iv != null) {
            Bitmap bmp = null;
            if (key != null) {
                // A cache miss makes the loader schedule a load; the view is filled later through
                // updateIfSameKey.
                bmp = getBitmap(key);
            }
            if (bmp != null) {
                iv.setImageBitmap(bmp);
                hasChanged = true;
            } else {
                if (placeholderResId > -1) {
                    iv.setImageResource(placeholderResId);
                } else {
                    iv.setImageBitmap(null);
                }
            }
        }
        return hasChanged;
    }

    protected boolean isSameKey(String key) {
        boolean isSame = false;
        synchronized (currentKeys) {
            if (currentKeys[0] != null && currentKeys[0].equals(key)) {
                isSame = true;
            }
        }
        return isSame;
    }

    public static ImageLoadTag attach(final ImageView iv, final ListImageLoader loader) {
        ImageLoadTag tag = null;
        if (iv != null) {
            tag = new ImageLoadTag(loader);
            iv.setTag(tag);
            iv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    loader.registerView(iv);
                }
                @Override
                public void onViewDetachedFromWindow(View v) {
                    loader.unregisterView(iv);
                }
            });
            // Registered immediately as well; registerView ignores a view already in the list, so
            // a later attach event adds no duplicate.
            loader.registerView(iv);
        }
        return tag;
    }

    public static void bind(ImageView iv, String key) {
        if (iv != null) {
            ImageLoadTag tag = (ImageLoadTag)iv.getTag();
            if (tag != null) {
                tag.setKeyAndDisplay(iv, key);
            }
        }
    }

    protected boolean updateIfSameKey(ImageView iv, String key) {
        boolean hasChanged = false;
        if (iv != null) {
            synchronized (currentKeys) {
                if (currentKeys[0] != null && currentKeys[0].equals(key)) {
                    hasChanged = display(iv, key);
                }
            }
        }
        return hasChanged;
    }

    protected void scheduleLoad() {
        if (loader != null) {
            loader.scheduleLoading();
        }
    }

    public static final void rescheduleLoad(ImageView iv) {
        if (iv != null) {
            ImageLoadTag tag = (ImageLoadTag)iv.getTag();
            if (tag != null) {
                tag.scheduleLoad();
            }
        }
    }

    private Bitmap getBitmap(String key) {
        Bitmap bmp = null;
        if (loader != null) {
            bmp = loader.getBitmap(key);
        }
        return bmp;
    }

    public void setPlaceholder(int resId) {
        this.placeholderResId = resId;
    }

}
