/*
 * Draws a circular progress indicator: a background ring, then either the percentage text or a
 * filled rounded square in the middle, then an arc proportional to progress over max, and
 * optionally a full ring in the complete colour once progress equals max. Colours, sizes, max and
 * both display flags are read once from XML; setProgress triggers each redraw.
 */
package com.baidu.pano.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.baidu.panocam.R;
import com.baidu.ui.meterial.view.ViewMt;

public class RoundProgressBar extends ViewMt {

    private Paint paint = new Paint();
	
	private int roundColor;
	
	private int roundProgressColor;
	private int completeColor;
	private int textColor;
	private float textSize;
	private float roundWidth;

    private float fillSize;
	
	private int max;
	private int progress;
	private boolean textIsDisplayable;

    private boolean showCompleteRing;
	
	private RectF rectF = new RectF();

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attributes are read by their index within the RoundProgressBar styleable, so the numbers
		// below follow the order of its entries; dimension defaults are raw pixel values.
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar);

		// get custom attr information
		roundColor = mTypedArray.getColor(0, Color.RED);
		roundProgressColor = mTypedArray.getColor(1, Color.GREEN);
        completeColor = mTypedArray.getColor(2, Color.BLUE);
		textColor = mTypedArray.getColor(5, Color.BLACK);
		textSize = mTypedArray.getDimension(6, 12);
		roundWidth = mTypedArray.getDimension(3, 5);
        fillSize = mTypedArray.getDimension(4, 21);
		max = mTypedArray.getInteger(7, 100);
		textIsDisplayable = mTypedArray.getBoolean(8, true);
        showCompleteRing = mTypedArray.getBoolean(9, false);
		mTypedArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
		// The centre comes from the width alone and serves as both coordinates, so drawing fills a
		// square of side getWidth(); the radius is pulled in by half the stroke so the ring stays
		// inside, e.g. width 100 and roundWidth 5 give centre 50, radius 47.
		int centre = getWidth() / 2;
		int radius = (int) (centre - roundWidth / 2);

		paint.setColor(roundColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setAntiAlias(true);
		canvas.drawCircle(centre, centre, radius, paint);

		if (textIsDisplayable) {
			// Float division keeps the fraction before scaling; for example progress 37 of max 200
			// gives 18.5, cast down to 18.
			int percent = (int) (((float) progress / (float) max) * 100);
			if (percent >= 0) {
				paint.setStrokeWidth(0);
				paint.setColor(textColor);
				paint.setTextSize(textSize);
				paint.setTypeface(Typeface.DEFAULT);
				float textWidth = paint.measureText(percent + "%"); 
				canvas.drawText(percent + "%", centre - textWidth / 2, centre + textSize / 2, paint); 
			}
		} else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(roundColor);
            rectF.left = centre - fillSize/2;
            rectF.top = centre - fillSize/2;
            rectF.right = centre + fillSize/2;
            rectF.bottom = centre + fillSize/2;
            canvas.drawRoundRect(rectF, 10, 10, paint);
        }
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundProgressColor);
		rectF.left = centre - radius;
		rectF.top = centre - radius;
		rectF.right = centre + radius;
		rectF.bottom = centre + radius;
		// The sweep uses integer arithmetic and starts at 0 degrees (three o'clock), e.g. progress
		// 1 of max 7 gives 360/7 = 51 degrees.
		canvas.drawArc(rectF, 0, progress * 360 / max, false, paint);

        if(showCompleteRing && progress == max) {
            paint.setColor(completeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(roundWidth);
            paint.setAntiAlias(true);
            canvas.drawCircle(centre, centre, radius, paint);
        }
	}

	public synchronized int getMax() {
		return max;
	}

	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * Negative values throw, values above max are clamped to max, and postInvalidate lets this be
	 * called off the UI thread.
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

}
