/*
 * Draws its image as a circle inside a translucent white ring, or as a normal ImageView when the
 * shape is None. onSizeChanged stores the view size that onDraw uses for the circle radius.
 * setAlpha keeps the ring's transparency in step with the view's alpha. The circle is centred at
 * (r, r), where r is half the shorter side, so it sits in the top-left square of a non-square
 * view.
 */
package com.baidu.panocam.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HeaderIv extends ImageView{

    public enum ShapeType{
        Circle,
        None
    }

    private ShapeType shape = ShapeType.Circle;
    private Paint imagePaint = new Paint();
    private Paint borderPaint = new Paint();
    private Matrix shaderMatrix = new Matrix();

    private int viewWidth = 0;
    private int viewHeight = 0;

    public HeaderIv(Context context) {
        super(context);
    }

    public HeaderIv(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderIv(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (shape == ShapeType.Circle) {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                // For example, a 200 x 120 view gives r 60, with the ring and the image both
                // centred at (60, 60).
                int rViewThumbnail = Math.min(viewWidth, viewHeight) / 2;
                if ((drawable instanceof BitmapDrawable)) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        int rImage = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;
                        // The image circle is 98% of the ring radius, which leaves a thin band of
                        // the ring visible. The shader scales the bitmap so its shorter half-side
                        // equals that radius. A 400 x 300 bitmap in a 200 x 200 view gives rImage
                        // 150, rThumbnail 98 and a scale of about 0.653, so the scaled bitmap's
                        // shorter side is 196 pixels, the circle's diameter.
                        int rThumbnail = (int) (rViewThumbnail * 0.98f);
                        float scale = 1f * rThumbnail / rImage;
                        shaderMatrix.setScale(scale, scale);
                        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        shader.setLocalMatrix(shaderMatrix);
                        imagePaint.setShader(shader);
                        canvas.drawCircle(rViewThumbnail, rViewThumbnail, rViewThumbnail, borderPaint);
                        canvas.drawCircle(rViewThumbnail, rViewThumbnail, rThumbnail, imagePaint);
                    }
                } else {
                    // A drawable that is not a bitmap is drawn normally, without clipping, over
                    // the ring.
                    canvas.drawCircle(rViewThumbnail, rViewThumbnail, rViewThumbnail, borderPaint);
                    super.onDraw(canvas);
                }
            }
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Each size change resets the ring alpha to 70, which replaces any value set earlier by
        // setAlpha.
        borderPaint.setARGB(70,255,255,255);
        invalidate();
    }

    @Override
    public void setAlpha(float alpha){
        // The ring alpha scales with the view alpha; alpha 0.5 gives 35.
        float bgc = 70.0f * alpha;
        borderPaint.setARGB((int)bgc,255,255,255);
        super.setAlpha(alpha);
    }
}
