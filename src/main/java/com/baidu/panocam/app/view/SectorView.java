/*
 * Draws a white pie sector that sweeps clockwise from 12 o'clock to a full circle over 1.5
 * seconds, growing more opaque as it grows, and then hides itself. start() sizes the view, records
 * the start time and shows it. Each onDraw recomputes progress from the elapsed time and requests
 * another frame until progress reaches 1, at which point hide() runs. An optional ShootHelper is
 * set hidden while the sector shows and unhidden once it is gone.
 */
package com.baidu.panocam.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.common.util.DensityUtil;
import com.baidu.panocam.app.view.pano3d.shoot.ShootHelper;

public class SectorView extends ImageView {
    private RectF rect = new RectF();
    private Paint paint = new Paint();
    private float progress = 0;
    private long startTime = 0;
    
    private ShootHelper helper = null;

    public SectorView(Context context) {
        super(context);
        initPaint();
    }
    
    public SectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }
    
    public SectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// The sector fills the whole bounds of the view.
    	rect.set(0, 0, w, h);
    }
    
	private void initPaint() {
		paint.setColor( Color.rgb( 255, 255, 255));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}

    
	public void updateProgress() {
		// Before start is called, startTime is 0, so the elapsed time is huge and progress clamps
		// straight to 1.
		long runTime =  Math.abs(System.currentTimeMillis() - startTime);
		float f = (runTime * 1.0f / 1500);
		if (f < 0) {
			f = 0;
		} else if (f > 1) {
			f = 1;
		}
		progress = f;
	}
    
    @Override
    public void onDraw(Canvas can) {
    	super.onDraw(can);
    	
    	// 保证一个变化周期显示时间（比如1.5s）
    	updateProgress();
    	
    	// Alpha runs from 50 to 255; for example, progress 0.5 gives 102+50=152.
    	int alpha = (int) (205 * progress );
    	alpha += 50;
    	if (alpha > 255) {
    		alpha = 255;
    	}
    	paint.setAlpha( alpha);

    	// The sweep starts at -90 degrees (the top) and runs clockwise; progress 0.25 gives 90
    	// degrees, a quarter ending at 3 o'clock.
    	int degree = (int)( 360.f * progress);
    	can.drawArc(rect, -90, degree, true, paint);
    	
    	if ( progress == 1) {
    		hide();
    	} else {
    		invalidate();
    	}
    }
    
    public void start() {
    	startTime = System.currentTimeMillis();
    	
    	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
    	// Without layout params the view is not resized or shown, although startTime has already
    	// been reset.
    	if ( lp != null) {
    		// 37.5dp is converted with densityDpi/160; at 480 dpi this gives a 112px square.
    		int length = (int) (37.5f * DensityUtil.getDensityDpi( getContext()) / 160f);
    		lp.width = length;
    		lp.height = length;    		
    		setLayoutParams(lp);
    		
    		setVisibility( View.VISIBLE);
    		invalidate();
    		
    		if ( helper != null) {
    			helper.setHidden(true);
    		}
    	}    	
    }

    public void hide() {
    	setVisibility( View.GONE);
		
		if ( helper != null) {
			helper.setHidden(false);
		}
    }
    
	public void setHelper( ShootHelper helper) { 
		this.helper = helper; 
	} 	
		
}
