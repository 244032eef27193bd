/*
 * Turns an image URI into an open InputStream: http and https go through HttpURLConnection, and
 * any other URI is read as a local file path. The caller owns the returned stream and must close
 * it. When a progress listener was given and the server reports a length, the stream is wrapped in
 * a ProgressInputStream with that length.
 */
package com.baidu.base.imageloader.display.download;

import com.baidu.imageloader.display.ProgressInputStream;
import com.baidu.imageloader.task.TaskCallback;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Opens a fresh stream on a file or http(s) URI on every call.
 */
public class ImageDownloader {
    private final TaskCallback<?> listener;

    public ImageDownloader() {
        this(null);
    }

    /**
     * @param listener gets the download progress of http streams; may be null
     */
    public ImageDownloader(TaskCallback<?> listener) {
        this.listener = listener;
    }

    public InputStream openStream(URI uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // Statuses of 400 and up fail with an IOException, so an error page is not handed back
            // as image data.
            if (conn.getResponseCode() >= 400) {
                conn.disconnect();
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + uri);
            }
            InputStream in = new BufferedInputStream(conn.getInputStream());
            int length = conn.getContentLength();
            // getContentLength gives -1 when the length is unknown, and then no progress is
            // reported.
            return listener != null && length > 0 ? new ProgressInputStream(in, length, listener) : in;
        }
        return new BufferedInputStream(new FileInputStream(uri.getPath()));
    }
}
