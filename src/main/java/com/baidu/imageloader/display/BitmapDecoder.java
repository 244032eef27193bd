/*
 * Decodes one image URI into a Bitmap sized for a target. A cut target is decoded as a crop
 * straight from the file path. Otherwise a bounds-only pass over one stream picks an inSampleSize,
 * and a second, fresh stream is decoded with that sample size and the options' Bitmap.Config. For
 * the EXACTLY and EXACTLY_STRETCHED scale types the result is then rescaled to fit or fill the
 * target, and the unscaled original is recycled. The static MAX_TEXTURE_SIZE, queried from GLES20
 * when the class loads, caps the decode size when no target is given.
 */
package com.baidu.imageloader.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.baidu.base.imageloader.display.download.ImageDownloader;
import com.baidu.common.util.ParamSigner;
import com.baidu.panocam.middleframe.util.BitmapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * 解码图片的内存
 */
class BitmapDecoder {

    private static final String TAG = BitmapDecoder.class.getSimpleName();

    /**
     * Opens the image stream; a non-cropped decode opens it twice, once for bounds and once for
     * pixels.
     */
    private final ImageDownloader imageDownloader;

    /**
     * Its getBitmapConfig() becomes inPreferredConfig for every non-cropped decode.
     */
    private final DisplayOptions options;

    private boolean loggingEnabled;

    private final URI imageUri;

    BitmapDecoder(URI imageUri, ImageDownloader imageDownloader, DisplayOptions options) {
        this.imageUri = imageUri;
        this.imageDownloader = imageDownloader;
        this.options = options;
    }

    /**
     * Returns null when BitmapFactory cannot decode the stream; the cropped branch returns
     * whatever BitmapUtil.decodeCropped gives.
     */
    public Bitmap decode(ImageSize targetSize, ScaleType scaleType, ViewScaleType viewScaleType) throws IOException {
        boolean needDecodeCropped = targetSize != null && targetSize.isCut();
        if (needDecodeCropped) {
            // This path reads imageUri.getPath() directly and never goes through imageDownloader,
            // so it only suits local file URIs.
            return BitmapUtil.decodeCropped(imageUri.getPath(), targetSize.getWidth(), targetSize.getHeight());
        } else {
            // Building the options already opened and closed a stream for the bounds pass, so the
            // stream opened below is a second, unread one.
            BitmapFactory.Options decodingOptions = createDecodeOptions(targetSize, scaleType, viewScaleType);
            InputStream imageStream = imageDownloader.openStream(imageUri);
            Bitmap decodeBitmap;
            try {
                decodeBitmap = BitmapFactory.decodeStream(imageStream, null, decodingOptions);
            } finally {
                // Closing in finally releases the stream even when decodeStream throws.
                imageStream.close();
            }

            if (decodeBitmap == null) {
                return null;
            } else {
                // IN_SAMPLE_* types stop at inSampleSize; only the EXACTLY types shrink or stretch
                // further to the target.
                if (scaleType == ScaleType.EXACTLY || scaleType == ScaleType.EXACTLY_STRETCHED) {
                    decodeBitmap = scaleBitmap(decodeBitmap, targetSize, scaleType, viewScaleType);
                }
            }

            return decodeBitmap;
        }
    }

    private BitmapFactory.Options createDecodeOptions(ImageSize targetSize, ScaleType scaleType, ViewScaleType viewScaleType)
            throws IOException {
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        decodingOptions.inSampleSize = computeSampleSize(targetSize, scaleType, viewScaleType);
        decodingOptions.inPreferredConfig = options.getBitmapConfig();
        return decodingOptions;
    }

    // 各设备最大纹理大小
    public static final int MAX_TEXTURE_SIZE = queryMaxTextureSize();

    public static int queryMaxTextureSize() {
        // The array starts at 2048, so that value is returned if the GL query leaves it unwritten.
        int maxSize[] = new int[] { 2048 };
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    /**
     * Reads only the image bounds (inJustDecodeBounds allocates no pixels), then turns them into a
     * sample size relative to the target, or to the screen when there is no target.
     */
    private int computeSampleSize(ImageSize targetSize, ScaleType scaleType, ViewScaleType viewScaleType) throws IOException {
        // 下面计算能比例缩小的倍数
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream imageStream = imageDownloader.openStream(imageUri);
        try {
            BitmapFactory.decodeStream(imageStream, null, options);
        } finally {
            imageStream.close();
        }

        if (null == targetSize) {
            // With no target, an image under the texture limit on both sides is decoded at full
            // size; a larger one is sampled down toward the ParamSigner screen size.
            if (options.outWidth < MAX_TEXTURE_SIZE && options.outHeight < MAX_TEXTURE_SIZE) {
                return 1;
            } else {
                int sreenW = ParamSigner.screenWidth();
                int screenH = ParamSigner.screenHeight();
                return calculateSampleSize(options, sreenW, screenH);
            }
        }

        int reqWidth = targetSize.getWidth();
        int reqHeight = targetSize.getHeight();
        return calculateSampleSize(options, reqWidth, reqHeight);
    }

    /**
     * 可以先decode出边框大小， 再用这个方法 , 计算inSampleSize
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (options == null) {
            return 1;
        }
        final int width = options.outWidth;
        final int height = options.outHeight;
        final int area = width * height;
        final int targetArea = reqWidth * reqHeight;
        int inSampleSize = 1;
        // A zero or negative area on either side, or an image already no larger than the target,
        // keeps 1.
        if (area > targetArea && targetArea > 0 && area > 0) {
            float ratio = 1f * area / targetArea;
            // The ratio is by area, so its square root is the linear factor: 4000x3000 against
            // 1000x750 gives area ratio 16, sqrt 4, inSampleSize 4.
            inSampleSize = (int) Math.ceil((float) Math.sqrt(ratio));
            // 3 is raised to 4: 3000x2000 against 1000x1000 gives ratio 6, sqrt about 2.45, ceil
            // 3, which becomes 4.
            if (inSampleSize == 3) {
                inSampleSize = 4;
            }

        }
        return inSampleSize;
    }

    /**
     * Picks one side to match the target exactly and derives the other from the same ratio. It
     * returns the input bitmap itself when no scaling is required.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, ImageSize targetSize, ScaleType scaleType, ViewScaleType viewScaleType) {
        if (targetSize == null) {
            targetSize = new ImageSize(ParamSigner.screenWidth(), ParamSigner.screenHeight());
        }
        Bitmap scaledBitmap;

        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        float widthRatio = (float) bmpWidth / targetSize.getWidth();
        float heightRatio = (float) bmpHeight / targetSize.getHeight();
        int newWidth;
        int newHeight;
        // Bitmap 2000x1000, target 500x500: widthRatio 4, heightRatio 2. FIT_INSIDE takes this
        // branch and gives 500x250. CROP goes to else and gives 1000x500, covering the target. Any
        // other ViewScaleType also goes to else.
        if ((viewScaleType == ViewScaleType.FIT_INSIDE && widthRatio >= heightRatio)
                || (viewScaleType == ViewScaleType.CROP && widthRatio < heightRatio)) {
            newWidth = targetSize.getWidth();
            newHeight = (int) (bmpHeight / widthRatio);
        } else {
            newWidth = (int) (bmpWidth / heightRatio);
            newHeight = targetSize.getHeight();
        }

        // EXACTLY only shrinks, and only when both sides get smaller. EXACTLY_STRETCHED also
        // enlarges, and requires both sides to differ from the source.
        boolean shouldScaleBitmap = scaleType == ScaleType.EXACTLY && newWidth < bmpWidth && newHeight < bmpHeight
                || scaleType == ScaleType.EXACTLY_STRETCHED && newWidth != bmpWidth && newHeight != bmpHeight;
        if (shouldScaleBitmap) {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            // createScaledBitmap can hand back the same object, and recycling it then would
            // destroy the result.
            if (scaledBitmap != bitmap) {
                bitmap.recycle();
            }
        } else {
            scaledBitmap = bitmap;
        }

        return scaledBitmap;
    }

    void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }
}
