/*
 * Shows an author's head icon in an ImageView. It first decodes the icon from a local cache
 * folder; otherwise it fetches it through PaiApi, scales it to the view and writes it back to that
 * folder. load captures the caller's Handler and view, then does all decoding on a new thread, and
 * every change to the view goes back through that Handler. The one-slot bitmapHolder array is both
 * the lock and the record of the icon currently shown. Each new icon replaces the old one, and the
 * old one's recycle is posted after the new image.
 */
package com.baidu.panocam.app.activity.task.upload;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.baidu.request.ResponseListener;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.util.BitmapUtil;
import com.baidu.panocam.middleframe.util.StorageManager;

import java.io.File;

/**
 * 相册作者（头像等）信息Loader
 */
public class HeadIconLoader {

    private static final String TAG = HeadIconLoader.class.getSimpleName();

    /**
     * Folder for headType 0, taken from the profile code's large head icon path; the other folder
     * lives under the storage cache dir.
     */
    private static String defaultHeadDir = ProfileManager.bigHeadIconPath;
    private static String smallHeadDir = StorageManager.getInstance().getCacheDir() + File.separator + "HeadIconSmall";

    private Handler handler;
    private ImageView imageView;

    boolean loading = false;
    /**
     * Single slot used as a monitor: every write to it, every recycle and the cache save take this
     * lock, so a bitmap is not saved while it is being recycled.
     */
    Bitmap bitmapHolder[] = { null };
    /**
     * View size read when load is called; a view not yet measured reports 0 for both. These values
     * are the scale target for downloaded icons.
     */
    int headWidth;
    int headHeight;

    /**
     * Load head icon
     *
     * @param headType 0 is default, 1 is small
     */
    public void load(final Handler handler, final String headImg, final ImageView headIv, final int headType) {

        // Only 0 selects the large-icon folder; any other headType, not only 1, selects the small
        // one. The same folder is used to read and later to write the icon.
        String dir = (headType == 0) ? defaultHeadDir : smallHeadDir;

        this.handler = handler; // handler must be created in ui thread
        this.imageView = headIv;
        headWidth = headIv.getWidth();
        headHeight = headIv.getHeight();

        final String iamgeFolder = dir;

        Runnable rnDownloadPic = new Runnable() {

            @Override
            public void run() {
                final Bitmap bmp = BitmapUtil.loadBitmap(iamgeFolder, headImg);
                if (bmp != null) {
                    // Every write to the holder locks it and recycles the previous bitmap once the
                    // view has moved on, so only one decoded icon is kept.
                    synchronized (bitmapHolder) {
                        final Bitmap shown = bitmapHolder[0];

                        bitmapHolder[0] = bmp;
                        showBitmap(bitmapHolder[0]);
                        recycleAfterShow(shown);
                    }

                    loading = false;

                } else {
                    // Cache miss: the icon is fetched by name through PaiApi, and the listener
                    // below handles the response and error outcomes.
                    boolean hasRun = PaiApi.getInstance().loadImage(headImg, new ResponseListener<Bitmap>() {

                        @Override
                        public void onResponse(Bitmap response) {
                            final Bitmap bmp;
                            synchronized (bitmapHolder) {
                                final Bitmap shown = bitmapHolder[0];
                                bitmapHolder[0] = null;

                                if (response != null) {
                                    // The downloaded bitmap is scaled to the captured view size.
                                    // If scaling yields null, the default icon is shown and
                                    // nothing is cached.
                                    bitmapHolder[0] = BitmapUtil.scaleBitmap(response, headWidth, headHeight);

                                    if (bitmapHolder[0] != null) {
                                        showBitmap(bitmapHolder[0]);

                                    } else {
                                        showDefaultIcon();
                                    }

                                } else {
                                    showDefaultIcon();
                                }
                                recycleAfterShow(shown);
                                // Read inside the lock so the save below works on the icon just
                                // stored, not on one replaced by a later call.
                                bmp = bitmapHolder[0];
                            }

                            loading = false;

                            if (bmp != null) {
                                Runnable rnSavePic = new Runnable() {

                                    @Override
                                    public void run() {
                                        synchronized (bitmapHolder) {
                                            // A later load may already have posted the recycle of
                                            // this bitmap; checking under the lock keeps a
                                            // recycled bitmap from being written.
                                            if (!bmp.isRecycled()) {
                                                BitmapUtil.saveBitmap(bmp, iamgeFolder, headImg);
                                            }
                                        }
                                    }
                                };

                                Thread thread = new Thread(rnSavePic);
                                thread.start();
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            synchronized (bitmapHolder) {
                                final Bitmap shown = bitmapHolder[0];
                                bitmapHolder[0] = null;

                                showDefaultIcon();
                                recycleAfterShow(shown);
                            }

                            loading = false;
                        }
                    });
                    if (! hasRun) {
                        loading = false;
                    }
                }
            }
        };

        Thread thread = new Thread(rnDownloadPic);
        thread.start();
    }

    /**
     * Posts to the Handler given to load, so the 500 ms fade from 20% to full opacity and the
     * bitmap change run on that Handler's thread.
     */
    private void showBitmap(final Bitmap bmp) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f);
                animation.setDuration(500);

                imageView.setAnimation(animation);
                imageView.setImageBitmap(bmp);
            }
        });
    }

    /**
     * Posted after the view is given its next icon, so the one it still draws is recycled only
     * once it is no longer shown.
     */
    private void recycleAfterShow(final Bitmap shown) {
        if (null != shown) {
            // A Handler runs posts in order, so this recycle follows the showBitmap or
            // showDefaultIcon posted just before it, and the view has already swapped images.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (bitmapHolder) {
                        shown.recycle();
                    }
                }
            });
        }
    }

    /**
     * Same fade as showBitmap but with the bundled login icon; used on a download error, a null
     * response or failed scaling.
     */
    private void showDefaultIcon() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f);
                animation.setDuration(500);

                imageView.setAnimation(animation);
                imageView.setImageResource(R.drawable.icon_login);
            }
        });
    }
}
