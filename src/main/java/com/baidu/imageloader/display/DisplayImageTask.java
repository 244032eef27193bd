/*
 * Loads one image off the main thread for a view and hands the result back through a Handler.
 * doInBackground looks in the memory cache. On a miss it decodes from a local file URI that
 * sourceUri provides, first downloading http images into the disk cache or a temporary file.
 * PostingCallback reposts every event to the handler's thread, and on success shows the bitmap
 * only if the view is still bound to this task's key. The downloader gets the same callback, so
 * download progress reaches the listener by that route.
 */
package com.baidu.imageloader.display;

import android.graphics.Bitmap;
import android.os.Handler;

import com.baidu.base.imageloader.display.download.ImageDownloader;
import com.baidu.cache.disk.DiskCache;
import com.baidu.imageloader.task.PrioritizedTask;
import com.baidu.imageloader.task.TaskCallback;
import com.baidu.imageloader.task.TaskError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * Loads one image on a worker thread: memory cache, else the disk cache (downloading into it on a
 * miss), then decodes it, caches it in memory and shows it on the handler's thread if the view
 * still waits for this key. The listener's events are delivered on the handler's thread as well.
 */
final class DisplayImageTask extends PrioritizedTask<Bitmap> {

    private final DisplayOptions options;
    private final ImageLoadingInfo info;
    private final Handler handler;
    private final ImageDownloader downloader;
    /**
     * Set only when no disk cache is used; doInBackground deletes it after decoding.
     */
    private File tempFile;

    DisplayImageTask(DisplayOptions options, ImageLoadingInfo info, Handler handler) {
        this.options = options;
        this.info = info;
        this.handler = handler;
        // PostingCallback copies info.listener when it is created, so info must be assigned before
        // this line; the downloader then gets this callback for progress events.
        this.callback = new PostingCallback();
        this.downloader = new ImageDownloader(callback);
    }

    @Override
    public Bitmap doInBackground() throws Exception {
        if (options.isDelayed()) {
            Thread.sleep(options.getDelayBeforeLoading());
        }
        // The lock is held across lookup, decode and cache put, so another task holding the same
        // lock waits and then finds the bitmap in memory instead of decoding again.
        info.uriLock.lock();
        try {
            Bitmap bmp = options.memoryCache == null ? null : options.memoryCache.get(info.memoryCacheKey);
            // A recycled bitmap in the cache counts as a miss and is decoded again.
            if (bmp == null || bmp.isRecycled()) {
                try {
                    bmp = new BitmapDecoder(sourceUri(), downloader, options)
                            .decode(info.targetSize, options.getScaleType(), ViewScaleType.fromImageView(info.imageView));
                } finally {
                    // The temporary file is removed whether decoding succeeded or threw.
                    if (tempFile != null) {
                        tempFile.delete();
                        tempFile = null;
                    }
                }
                if (bmp == null) {
                    throw new IOException("Image can't be decoded: " + info.encodedUri);
                }
                if (options.isCacheInMemory() && options.memoryCache != null) {
                    options.memoryCache.put(info.memoryCacheKey, bmp);
                }
            }
            return bmp;
        } finally {
            info.uriLock.unlock();
        }
    }

    /**
     * A file URI to decode: local paths as they are, http images through the disk cache.
     */
    private URI sourceUri() throws IOException {
        String uri = info.encodedUri;
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            // Strings that are not http are local: a file: URI is used as it is, and a bare path
            // like /sdcard/a.jpg becomes file:/sdcard/a.jpg.
            return uri.startsWith("file:") ? URI.create(uri) : new File(uri).toURI();
        }
        DiskCache discCache = options.isCacheOnDisk() ? options.discCache : null;
        File file = discCache != null ? discCache.getFile(uri) : File.createTempFile("img", null);
        if (discCache == null) {
            tempFile = file;
        }
        // createTempFile makes an empty file, so a length of 0 forces the download; a disk-cache
        // file that is present and non-empty is reused without network access.
        if (!file.exists() || file.length() == 0) {
            download(uri, file);
            if (discCache != null) {
                discCache.put(uri, file);
            }
        }
        return file.toURI();
    }

    private void download(String uri, File target) throws IOException {
        // Data goes to a .tmp file and is renamed into place, so the target only appears once the
        // copy has finished.
        File tmp = new File(target.getPath() + ".tmp");
        InputStream in = downloader.openStream(URI.create(uri));
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                in.transferTo(out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("Can't write " + target);
        }
    }

    /**
     * Hands each event of the task over to the handler's thread, where the views live.
     */
    private class PostingCallback implements TaskCallback<Bitmap> {
        private final TaskCallback<Bitmap> listener = info.listener;

        @Override
        public void onProgress(final int progress) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onProgress(progress);
                }
            });
        }

        @Override
        public void onStart() {
            handler.post(new Runnable() {
                public void run() {
                    listener.onStart();
                }
            });
        }

        @Override
        public void onSuccess(final Bitmap bitmap) {
            handler.post(new Runnable() {
                public void run() {
                    // The view may have been given another image since this task began, for
                    // example in a reused list row; then only the listener hears of the success.
                    if (info.memoryCacheKey.equals(ImageLoader.getInstance().getLoadedKey(info.imageView))) {
                        options.getDisplayer().display(bitmap, info.imageView);
                    }
                    listener.onSuccess(bitmap);
                }
            });
        }

        @Override
        public void onError(final TaskError error) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onError(error);
                }
            });
        }

        @Override
        public void onCancel() {
            handler.post(new Runnable() {
                public void run() {
                    listener.onCancel();
                }
            });
        }
    }
}
