package com.baidu.imageloader.display;

import com.baidu.imageloader.task.TaskCallback;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream wrapper that reports the read progress.
 */
public class ProgressInputStream extends FilterInputStream {
    private long totalLength;
    private long bytesRead;
    private int percent;
    protected TaskCallback<?> listener;

    /**
     * Creates a new instance.
     *
     * @param in the input stream
     * @param totalLength the total length of the original response content
     * @param listener the callback which listens for progress change.
     */
    public ProgressInputStream(
            InputStream in,
            long totalLength,
            TaskCallback<?> listener) {
        super(in);
        this.totalLength = totalLength;
        this.listener = listener;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int readLength = in.read(buffer);
        return this.reportProgress(readLength);
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount)
            throws IOException {
        int readLength = super.read(buffer, offset, byteCount);
        return this.reportProgress(readLength);
    }

    @Override
    public int read() throws IOException {
        int readLength = super.read();
        if (readLength >= 0) {
            this.reportProgress(1);
        }
        return readLength;
    }

    /**
     * The percentage is bytesRead * 100 / totalLength, truncated. For example, 512 of 2048 bytes
     * gives 25. The listener fires only when that whole number changes. End of stream (-1) and
     * empty reads are returned unchanged and not counted. Without a listener nothing is counted.
     */
    private int reportProgress(int readLength) {
        if (readLength > 0 && this.listener != null) {
            this.bytesRead += readLength;
            int newPercent = (int) (this.bytesRead * 100L / this.totalLength);
            if (newPercent != this.percent) {
                this.percent = newPercent;
                this.listener.onProgress(this.percent);
            }
        }

        return readLength;
    }

    // When the wrapped stream skips nothing, a single byte is read instead
    @Override
    public long skip(long byteCount) throws IOException {
        long skipped = 0L;
        // Bytes skipped through in.skip are not added to progress; only the fallback single-byte
        // read() is counted. The loop stops early at end of stream and returns what was skipped.
        while (skipped < byteCount) {
            long x = in.skip(byteCount - skipped);
            if (x == 0L) {
                if (read() < 0) {
                    break;
                }
                x = 1L;
            }
            skipped += x;
        }
        return skipped;
    }
}
