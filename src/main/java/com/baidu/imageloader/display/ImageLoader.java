/*
 * Process-wide singleton that shows an image URI in an ImageView. Each call computes a target size
 * for the view and builds a memory-cache key from the URI and that size. It records the key
 * against the view's hashCode, then either displays a cached bitmap at once or shows a placeholder
 * and queues a DisplayImageTask on TaskExecutor. Each queued task carries a ReentrantLock shared
 * by requests for the same URI. getLoadedKey and cancelDisplay read and clear the recorded key per
 * view. The AtomicBoolean processing flag is shared through getProcessing().
 */
package com.baidu.imageloader.display;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.base.imageloader.display.displayer.DefaultDisplayer;
import com.baidu.base.imageloader.display.displayer.ImageDisplayer;
import com.baidu.imageloader.task.TaskCallback;
import com.baidu.imageloader.task.TaskExecutor;
import com.baidu.util.CacheKeyUtil;
import com.baidu.util.Logger;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.account.IntPair;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 图片缓存
 */
public class ImageLoader {

    public static final String TAG = ImageLoader.class.getSimpleName();

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile ImageLoader instance;

    private final TaskCallback<Bitmap> defaultListener = new DefaultListener();

    /** 默认的图片渲染器 */
    private final ImageDisplayer defaultDisplayer = new DefaultDisplayer();

    /**
     * Keyed by the view's hashCode, not the view, so this map holds no reference to the view
     * itself.
     */
    private final Map<Integer, String> imageKeys = Collections.synchronizedMap(new HashMap<Integer, String>());

    /**
     * Weak keys let an entry drop once its URI string is no longer strongly reachable; a later
     * request then gets a new lock.
     */
    private final Map<String, ReentrantLock> uriLocks = new WeakHashMap<String, ReentrantLock>();

    private final AtomicBoolean processing = new AtomicBoolean(false);

    protected ImageLoader() {
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public void displayImage(String uri, ImageView imageView, DisplayOptions options) {
        displayImage(uri, imageView, options, null);
    }

    /**
     * Asynchronously displays image for passed uri.<br />
     * Image is displayed at once when it exists in memory cache, otherwise it's loaded by a {@link DisplayImageTask}.
     *
     * @param uri Source URL to load image.
     * @param imageView Imageview Object
     * @param options {@linkplain DisplayOptions options} for image decoding and displaying, must not be null
     * @param listener listener for image loading process. If <b>null</b> - the default listener is used
     * @throws NullPointerException if options is null
     */
    public void displayImage(String uri, ImageView imageView, DisplayOptions options, TaskCallback<Bitmap> listener) {
        // A null view returns before the listener is chosen, so no callback fires.
        if (imageView == null) {
            return;
        }
        if (listener == null) {
            listener = defaultListener;
        }
        if (options == null) {
            throw new NullPointerException("ImageCacheOption不能为空！！请指定缓存的具体策略，默认缓存可能导致某些缓存项生命周期的不确定性。");
        }
        // A null or empty URI clears the view's recorded key and reports success with a null
        // bitmap without loading anything.
        if (uri == null || uri.length() == 0) {
            imageKeys.remove(imageView.hashCode());
            if (options.hasErrorImage()) {
                imageView.setImageResource(options.getErrorImageRes());
            } else {
                imageView.setImageBitmap(null);
            }
            listener.onSuccess(null);
            return;
        }
        ImageSize targetSize = computeImageSize(imageView, options);
        String memoryCacheKey = CacheKeyUtil.buildKey(uri, targetSize);
        // The key is recorded before the cache lookup, so it reflects the latest request for this
        // view on both paths.
        imageKeys.put(imageView.hashCode(), memoryCacheKey);

        Bitmap bmp = null;
        if (options.memoryCache != null) {
            bmp = options.memoryCache.get(memoryCacheKey);
        }
        // A recycled cached bitmap is treated as a miss and reloaded.
        if (bmp == null || bmp.isRecycled()) {
            if (options.hasStubImage()) {
                imageView.setImageResource(options.getStubImageRes());
            } else if (options.shouldResetViewBeforeLoading()) {
                imageView.setImageBitmap(null);
            }
            ImageLoadingInfo imageLoadingInfo = new ImageLoadingInfo(uri, imageView, targetSize, options, listener, getUriLock(uri));
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one, normally the UI thread.
            DisplayImageTask displayImageTask = new DisplayImageTask(options, imageLoadingInfo, new Handler());
            TaskExecutor.getInstance().execute(displayImageTask);
        } else {
            options.getDisplayer().display(bmp, imageView);
            listener.onSuccess(bmp);
        }
    }

    /**
     * Returns null for a view that has no request recorded or whose request was cancelled.
     */
    public String getLoadedKey(ImageView imageView) {
        return imageKeys.get(imageView.hashCode());
    }

    /**
     * key是内存对象 缓存key， 根据imageView的大小布局来定
     */
    public void cancelDisplay(ImageView imageView) {
        imageKeys.remove(imageView.hashCode());
    }

    /**
     * An IntPair under R.id.tag_size gives an exact size and marks it cut, so BitmapDecoder crops
     * instead of sampling. Without the tag, each side falls back in order: layout param, then
     * ImageView max size, then options max, then display size.
     */
    private ImageSize computeImageSize(ImageView imageView, DisplayOptions options) {
        int width = 0;
        int height = 0;
        boolean isCut = false;
        boolean sended = false;
        if (imageView != null) {
            try {
                IntPair size = (IntPair) imageView.getTag(R.id.tag_size);
                if (size != null) {
                    width = size.first;
                    height = size.second;
                    sended = true;
                    isCut = true;
                }
            } catch (Exception e) {
            }
        }

        if (!sended) {
            DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not positive, so they fall through: a
            // MATCH_PARENT view with no max width and options.maxWidth 0 gets
            // displayMetrics.widthPixels.
            width = params != null ? params.width : 0;
            if (width <= 0)
                width = getReflectedDimension(imageView, "mMaxWidth");// 获取imageview的最大宽度
            if (width <= 0)
                width = options.maxWidth;// 从缓存配置类中获取图片的最大宽度

            if (width <= 0)
                width = displayMetrics.widthPixels;

            height = params != null ? params.height : 0;
            if (height <= 0)
                height = getReflectedDimension(imageView, "mMaxHeight"); // 获取imageview的最大高度
            if (height <= 0)
                height = options.maxHeight; // 从缓存配置中获取图片的最大高度
            if (height <= 0)
                height = displayMetrics.heightPixels;
        }

        ImageSize size = new ImageSize(width, height);
        size.setCut(isCut);
        return size;
    }

    /**
     * Reads ImageView's private field by reflection and returns 0 if the field is missing,
     * inaccessible or out of range.
     */
    private int getReflectedDimension(Object object, String fieldName) {
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(object);
            // Only values strictly between 0 and Integer.MAX_VALUE count as a real limit.
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                return fieldValue;
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return 0;
    }

    /**
     * Each URI maps to one lock while its entry lives, so tasks for the same URI share it.
     */
    private ReentrantLock getUriLock(String uri) {
        ReentrantLock lock = uriLocks.get(uri);
        if (lock == null) {
            lock = new ReentrantLock();
            uriLocks.put(uri, lock);
        }
        return lock;
    }

    AtomicBoolean getProcessing() {
        return processing;
    }
}
