/*
 * Draws a circular progress ring with either a percentage or a filled rounded square in its
 * centre, plus an optional highlight ring when progress equals max. setProgress sets progress
 * directly. increaseProgress animates it: it starts a ten-second decelerating ValueAnimator and
 * posts progressRunnable, which copies the animator's value into progress every 100 ms. animator,
 * progress and targetProgress are shared between these paths, and hiding the view with GONE resets
 * progress and stops the animation.
 */
package com.baidu.panocam.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.baidu.util.Logger;
import com.baidu.panocam.R;
import com.baidu.ui.meterial.view.ViewMt;

public class RoundProgressBar extends ViewMt {
    private static final String TAG = RoundProgressBar.class.getSimpleName();
    private Paint paint;

    private int backColor;
    private int progressColor;
    private int reachedColor;
    private int textColor;
    private float textSize;
    private float strokeWidth;
    private float fillSize;

    private int max;
    private int progress;
    private boolean showText;
    private boolean drawReachedRing;

    private RectF arcRect = new RectF();

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();

        // Attributes are read by position in the RoundProgressBar styleable, so indices 0 to 9
        // must match the order in which its attributes are declared. The dimension defaults are
        // used as raw pixels.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

        //获取自定义属性和默认值
        backColor = mTypedArray.getColor(0, Color.RED);
        progressColor = mTypedArray.getColor(1, Color.GREEN);
        reachedColor = mTypedArray.getColor(2, Color.BLUE);

        textColor = mTypedArray.getColor(5, Color.BLACK);
        textSize = mTypedArray.getDimension(6, 12);
        strokeWidth = mTypedArray.getDimension(3, 5);
        fillSize = mTypedArray.getDimension(4, 21);

        max = mTypedArray.getInteger(7, 100);

        showText = mTypedArray.getBoolean(8, true);
        drawReachedRing = mTypedArray.getBoolean(9, false);

        mTypedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the width is used for both centre coordinates, so the ring assumes a square view.
        // Width 100 with stroke 5 gives centre 50 and radius 47, which keeps the stroke inside the
        // bounds.
        int centre = getWidth() / 2; //获取圆心的x坐标
        int radius = (int) (centre - strokeWidth / 2); //圆环的半径
        paint.setColor(backColor); //设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE); //设置空心
        paint.setStrokeWidth(strokeWidth); //设置圆环的宽度
        paint.setAntiAlias(true);  //消除锯齿
        canvas.drawCircle(centre, centre, radius, paint); //画出圆环

        //中间的进度百分比，先测量好百分比的宽度
        if (showText) {
            // Truncates toward zero: progress 37 of max 200 gives 18%.
            int percent = (int) (((float) progress / (float) max) * 100);  //中间的进度百分比
            if (percent >= 0) {
                paint.setStrokeWidth(0);
                paint.setColor(textColor);
                paint.setTextSize(textSize);
                paint.setTypeface(Typeface.DEFAULT); //设置字体
                float textWidth = paint.measureText(percent + "%");   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间
                // Adding half the text size to the baseline roughly centres the digits vertically.
                canvas.drawText(percent + "%", centre - textWidth / 2, centre + textSize / 2, paint); //画出进度百分比
            }
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backColor);
            // The filled square is fillSize wide around the centre, with corners rounded by 10
            // pixels.
            arcRect.left = (centre - fillSize / 2); //左上角x
            arcRect.top = (centre - fillSize / 2); //左上角y
            arcRect.right = (centre + fillSize / 2); //右下角x
            arcRect.bottom = (centre + fillSize / 2); //右下角y
            canvas.drawRoundRect(arcRect, 10, 10, paint);  //画出中间的圆角矩形
        }
        //画进度条
        paint.setStyle(Paint.Style.STROKE); //设置空心
        paint.setStrokeWidth(strokeWidth); //设置圆环的宽度
        paint.setColor(progressColor);  //设置圆环的颜色
        arcRect.left = centre - radius; //左上角x
        arcRect.top = centre - radius; //左上角y
        arcRect.right = centre + radius; //右下角x
        arcRect.bottom = (centre + radius); //右下角y

        // The arc starts at 3 o'clock and sweeps clockwise. The sweep uses integer math, so 37 of
        // 200 gives 66 degrees.
        canvas.drawArc(arcRect, 0, 360 * progress / max, false, paint);  //根据进度画圆弧
        //画进度满的时候的圆环
        if (drawReachedRing) {
            // Drawn over the progress arc so the full ring takes reachedColor.
            if (progress == max) {
                paint.setColor(reachedColor);  //设置圆环的颜色
                paint.setStyle(Paint.Style.STROKE); //设置空心
                paint.setStrokeWidth(strokeWidth); //设置圆环的宽度
                paint.setAntiAlias(true);  //消除锯齿
                canvas.drawCircle(centre, centre, radius, paint); //画出圆环
            }
        }
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized int getProgress() {
        return progress;
    }

    /**
     * Negative values throw, and values above max are clamped to max. postInvalidate lets this be
     * called from any thread.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            postInvalidate();
        }
    }

    /**
     * The animator driving increaseProgress and the value it animates toward; progressRunnable
     * reads both.
     */
    ValueAnimator animator = null;
    int targetProgress = 0;
    /**
     * Copies the animator's current value into progress every 100 ms and redraws. It keeps
     * reposting while an animator exists, and stops only when progress reaches max or the callback
     * is removed.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            //1 判断进度是否完成
            if (getProgress() >= max) {
                //2 完成则重置动画
                if (animator != null) {
                    animator.cancel();
                    animator = null;
                }
                //3 未完成
            } else {
                //判断动画有没执行
                if (animator != null) {
                    //生成新的progress
                    progress = (int) animator.getAnimatedValue();
                    Logger.log(TAG, " run : generate progress = " + progress);
                    //未达到progress则需要更新view
                    if (progress <= targetProgress) {
                        invalidate();
                    }
                    //递归执行
                    postDelayed(progressRunnable, 100);
                }
            }
        }
    };

    /**
     * Animates from the current progress to the given value. Zero, or any value below the current
     * progress, instead stops the animation and drops progress straight to 0, and values above max
     * are ignored. Otherwise any running animation is cancelled and replaced; for example, calling
     * with 30 at progress 10 animates from 10 to 30 over ten seconds.
     */
    public synchronized void increaseProgress(int progress) {
        targetProgress = progress;
        Logger.log(TAG, " increaseProgress: progress = " + progress);
        if (progress == 0 || progress < getProgress()) {
            removeCallbacks(progressRunnable);
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            this.progress = 0;
            postInvalidate();
            return;
        } else if (progress < 0 || progress > max) {
            Logger.log(TAG, " increaseProgress:非法进度= " + progress);
            return;
        }
        if (progress <= max) {
            if (animator != null) {
                removeCallbacks(progressRunnable);
                animator.cancel();
                animator = null;
            }
            animator = ValueAnimator.ofInt(getProgress(), progress);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(10000).start();
            // Starts the polling loop that carries animator values into progress.
            post(progressRunnable);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only GONE resets; INVISIBLE leaves progress and any running animation alone.
        if (visibility == View.GONE) {
            Logger.log(TAG, " onVisibilityChanged:gone");
            setProgress(0);
            removeCallbacks(progressRunnable);
            if (animator != null) {
                animator.cancel();
            }
        }
    }

}
