/*
 * Draws the bitmap into a new ARGB_8888 bitmap of the same size through a clamped BitmapShader and
 * a rounded rectangle, then sets that copy on the view and returns it. The source bitmap is left
 * as it was.
 */
package com.baidu.lib.imageloader.display.displayer;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.baidu.base.imageloader.display.displayer.ImageDisplayer;

/**
 * Shows the bitmap with rounded corners of the given radius in pixels.
 */
public class RoundedBitmapDisplayer implements ImageDisplayer {
    private final int radius;

    public RoundedBitmapDisplayer(int radiusPx) {
        this.radius = radiusPx;
    }

    @Override
    public Bitmap display(Bitmap bitmap, ImageView imageView) {
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Both corner radii take the given value, so 0 gives a square-cornered copy; the pixels
        // outside the corners stay transparent.
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        imageView.setImageBitmap(rounded);
        return rounded;
    }
}
