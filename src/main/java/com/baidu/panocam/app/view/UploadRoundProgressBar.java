/*
 * Circular upload progress view with three parts: a full background ring, a coloured arc whose
 * sweep is progress/maxProgress of 360 degrees, and centred text. The text is either the
 * percentage or a message from setMessage. Progress comes from setProgress, from finish, or from
 * the simulated climb started by startProgressAnimation. That climb reaches 90 over the given
 * duration and then creeps toward the maximum. Setting a message or calling finish stops the climb
 * at its next tick, and reset clears progress, message and finished state so the view can be
 * reused.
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

public class UploadRoundProgressBar extends View {
    private static final String TAG = UploadRoundProgressBar.class.getSimpleName();
    /**
     * 画笔对象
     */
    private Paint paint;

    /**
     * 外圈圆环的颜色
     */
    private int progressColor;

    /**
     * 提示信息的颜色
     */
    private int messageColor;

    /**
     * 中间进度百分比的字符串的字体
     */
    private float textSize;

    /**
     * 进度圆弧的颜色
     */
    private int reachedColor;
    
    private int completeColor;

    /**
     * 圆环的半径
     */
    private float radius;

    /**
     * 圆环的宽度
     */
    private float strokeWidth;
    private boolean showText;
    private boolean showCompleteRing;

    /**
     * 最大进度
     */
    private float maxProgress;

    /**
     * 当前进度
     */
    private float progress;

    private String message;

    private int messageTextSize;

    /**
     * 中间进度百分比的字符串的颜色
     */
    private int textColor;

    private boolean hasMessage = false;

    private boolean finished;

    private int startAngle = 0;

    private RectF rect;

    public UploadRoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        rect = new RectF();
        
        // Attributes are read by index within the RoundProgressBar styleable, so these indices
        // must follow the order declared there.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

        // 获取自定义属性和默认值
        progressColor = mTypedArray.getColor(0, Color.RED);
        reachedColor = mTypedArray.getColor(1, Color.GREEN);
        completeColor = mTypedArray.getColor(2, Color.BLUE);
        textColor = mTypedArray.getColor(5, Color.BLACK);
        textSize = mTypedArray.getDimension(6, 12);
        strokeWidth = mTypedArray.getDimension(3, 5);
        radius = mTypedArray.getDimension(4, 21.0f);
        // Read as an integer but kept as a float, so the progress ratios below divide in floating
        // point.
        maxProgress = mTypedArray.getInteger(7, 100);
        showText = mTypedArray.getBoolean(8, true);
        showCompleteRing = mTypedArray.getBoolean(9, false);
        finished = false;
        hasMessage = false;
        mTypedArray.recycle();
    }

    public UploadRoundProgressBar(Context context) {
        this(context, null);
    }

    public UploadRoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 画最外层的大圆环
        int centre = getWidth() / 2; // 获取圆心的x坐标
        // The ring is inset by half the stroke so the stroke stays inside the view; width 100 and
        // stroke 5 give centre 50 and radius 47. The same centre is used for y, so the ring is
        // centred only in a square view.
        int radius = (int) (centre - strokeWidth / 2f); // 圆环的半径
        paint.setColor(progressColor); // 设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true); // 消除锯齿
        canvas.drawCircle(centre, centre, radius, paint); // 画出圆环

        /**
         * 画进度百分比
         */
        if (showText) {
            // Progress 45 of 100 gives 45. The int cast truncates, so 99.9 shows as 99%.
            int percent = (int) (progress / maxProgress * 100);
            if (percent >= 0) {
                paint.setStrokeWidth(0);
                paint.setTypeface(Typeface.DEFAULT);
                // A message replaces the percentage. After finish with no message set, no text is
                // drawn.
                if (hasMessage) {
                    paint.setColor(messageColor);
                    paint.setTextSize(messageTextSize);
                    float textWidth = paint.measureText(message);
                    // The baseline is moved down by half the text size so the text sits roughly at
                    // the vertical centre.
                    canvas.drawText(message, centre - textWidth / 2f, messageTextSize / 2 + centre, paint);
                } else if (!finished) {
                    paint.setColor(textColor);
                    paint.setTextSize(textSize);
                    // 测量字体宽度，我们需要根据字体的宽度设置在圆环中间
                    float textWidth = paint.measureText(percent + "%");
                    canvas.drawText(percent + "%", centre - textWidth / 2f, centre + textSize / 2f, paint); // 画出进度百分比（带百分号）
                }
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        if (hasMessage) {
            paint.setColor(messageColor);
        } else {
            paint.setColor(reachedColor);
        }

        // 用于定义的圆弧的形状和大小的界限
        rect.left = centre - radius;
        rect.top = centre - radius; // 上面
        rect.right = centre + radius;
        rect.bottom = centre + radius; // 下面

        // 根据进度画圆弧
        canvas.drawArc(rect, startAngle, 360 * progress / maxProgress, false, paint);
        
        // The completion ring is drawn over the arc only when progress equals maxProgress exactly,
        // which the clamping in setProgress makes reachable.
        if ( showCompleteRing && progress == maxProgress) {
        	paint.setColor(completeColor); // 设置完成时圆环的颜色
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setAntiAlias(true); // 消除锯齿
            canvas.drawCircle(centre, centre, radius, paint); // 画出圆环
        }
    }

    /**
     * 复位
     */
    public void reset() {
        progress = 0;
        hasMessage = false;
        finished = false;
        postInvalidate();
    }

    /**
     * Synchronized and followed by postInvalidate, so it can be called from a thread other than
     * the UI thread.
     */
    public synchronized void setProgress(float progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        // Values above the maximum are clamped; for example, 150 becomes 100 with the default
        // maximum.
        if (progress > maxProgress) {
            progress = maxProgress;
        }
        if (progress <= maxProgress) {
            this.progress = progress;
            postInvalidate();
        }
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
    }

    /**
     * 设置提示信息
     * 
     * @param msgId 提示信息的字符串资源id
     * @param textColor 提示信息的颜色资源id
     * @param textSize 字体大小
     */
    public void setMessage(int msgId, int textColor, int textSize) {
        // textColor here is a color resource id, resolved below; textSize is used as a pixel size
        // as given.
        message = getResources().getString(msgId);
        this.messageTextSize = textSize;
        hasMessage = true;
        messageColor = getResources().getColor(textColor);
        postInvalidate();
    }
    
    public void finish() {
        finished = true;
        // Passes 100 whatever maxProgress is; setProgress clamps it when the maximum is smaller.
        setProgress(100);
    }
    
    /**
     * Animates from 0 to 90; its current value drives the first phase of progressRunnable.
     */
    ValueAnimator animator = ValueAnimator.ofInt(0, 90);

    public void startProgressAnimation(int duaration) {
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duaration).start();
        // Posting the runnable starts a polling loop that reads the animator's value rather than
        // listening to it.
        this.post(progressRunnable);
    }
    
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(!hasMessage&&!finished){
                // First phase: copy the animator's value every 100ms until progress reaches 90.
                if(progress<90){
                    progress = (int) animator.getAnimatedValue();
                    Logger.log("progress is "+progress);
                    invalidate();
                    postDelayed(progressRunnable, 100);
                }else if(progress < maxProgress){
                    // Second phase: close a tenth of the remaining gap every 2 seconds, so with a
                    // maximum of 100 the value goes 90, 91, 91.9, 92.71. Polling stops once
                    // progress reaches 99.9, so the bar does not reach the maximum by itself.
                    progress =progress + ((maxProgress-progress)/10f);
                    Logger.log("progress is "+progress);
                    invalidate();
                    if(progress<99.9f){
                        postDelayed(progressRunnable,2000);
                    }
                }
            }else{
                // A message or finish ends the loop and cancels the animator.
                Logger.logWithTag(TAG, " 失败或成功不再更新进度");
                animator.cancel();
            }
        }
    };

}
