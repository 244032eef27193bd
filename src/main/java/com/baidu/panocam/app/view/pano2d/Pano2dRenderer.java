/*
 * Draws a moving crop of an ImageView's bitmap over the whole view, shifted by the
 * OrientationSensor factors and tilted about the X axis with android.graphics.Camera. The crop is
 * first trimmed to the view's aspect ratio, then scaled by the fixed fractions below. setBounds
 * must run before draw does anything, and draw reports whether it drew so the caller can fall
 * back.
 */
package com.baidu.panocam.app.view.pano2d;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class Pano2dRenderer 
{
	private Camera camera;
	private Matrix matrix;
	
	/**
	 * Tilt in degrees reached when yOffsetFactor is 0 or 1.
	 */
	private int maxRotation = 15;
	private float heightScale = 0.8f;
	private float bottomOffset = 1.0f - this.heightScale; 
	
	private float widthScale = 0.6f;	
	/**
	 * With these defaults the crop is 0.48 of the trimmed width and 0.6 of the scaled height;
	 * leftOffset is 0.26 and topOffset 0.2, so the crop slides by up to 0.26 of the width and 0.2
	 * of the scaled height.
	 */
	private float innerWidthScale = 0.8f * widthScale;
	private float leftOffset = (1.0f - innerWidthScale) / 2.0f;
	private float topOffset = (1.0f - widthScale) / 2.0f;
		
	private int viewSize[] = {0, 0};
	private float xOffsetFactor = 0.5f;
	private float yOffsetFactor = 0.5f;	  
	
	private Rect dstRect;
	private Rect srcRect;
	
	public Pano2dRenderer()
	{
		this.camera = new Camera();
		this.matrix = new Matrix();
		
		dstRect = new Rect();
		srcRect = new Rect();
	}
	
	private void updateOffsets()
	{
		this.xOffsetFactor = OrientationSensor.getInstance().getXFactor();
		this.yOffsetFactor = OrientationSensor.getInstance().getYFactor();		
	}
	
	public boolean draw(ImageView view, Canvas canvas)
	{
		try 
		{
			boolean hasDraw = false;
			
			if (view != null && canvas != null)
			{			
				Drawable db = view.getDrawable();
				if ( db != null && db instanceof BitmapDrawable )
				{
					Bitmap bmp = ((BitmapDrawable)db).getBitmap();
					if ( bmp != null )
					{
						int bW = bmp.getWidth();
						int bH = bmp.getHeight();					
						if ( bW > 0 && bH > 0 && viewSize[0] > 0 && viewSize[1] > 0 )
						{
							// 调整内部大小							
							float proportion = ((float)viewSize[0]) / viewSize[1];
							// Trims the bitmap size to the view's aspect ratio. Example: a
							// 1000x500 view (proportion 2) and a 1200x800 bitmap (1.5) give bH =
							// 600.
							if ( ((float)bW)/bH < proportion )						
							{
								bH = (int)(bW / proportion);
							}
							else if ( ((float)bW)/bH > proportion )
							{
								bW = (int)(bH * proportion);						
							}
							
							// 读取偏移数值
							updateOffsets();
														
							// 调整内图片显示						
							bH = (int)(bH * this.heightScale);			
							// Continuing the example with both factors 0.5: bH becomes 480,
							// leftMargin 0.26*1200*0.5 = 156, topMargin 96 + 48 = 144, w 576 and h
							// 288, so the crop keeps the view's 2:1 ratio.
							int leftMargin = (int)( this.leftOffset * bW * xOffsetFactor );
							int topMargin = (int)( bH * this.bottomOffset + topOffset * bH * yOffsetFactor );
							int w = (int)(bW * this.innerWidthScale);
							int h = (int)(bH * this.widthScale);
							// dstRect holds the bitmap region to read and srcRect holds the view
							// area it is drawn into, matching drawBitmap's source then destination
							// order.
							dstRect.set(leftMargin, topMargin, leftMargin + w, topMargin + h);
																
							// 调整显示角度							
							float k = 1.0f - (yOffsetFactor / 0.5f);
														
							if (yOffsetFactor < 0.5f)
							{								
								// Rotate x
								this.camera.save();								 
								this.camera.rotateX(this.maxRotation * k);
								this.camera.getMatrix(matrix);
								this.camera.restore();								 
								// Rotation pivots on the top edge's horizontal center here, and on
								// the bottom edge's center in the branch below.
								this.matrix.preTranslate(-srcRect.centerX(), 0);
								this.matrix.postTranslate(srcRect.centerX(), 0);
								
								canvas.save();
								canvas.concat(matrix);
								canvas.drawBitmap(bmp, dstRect, srcRect, null);					
								canvas.restore();
							}
							else if (yOffsetFactor > 0.5f)
							{
								// Rotate x
								this.camera.save();							
								this.camera.rotateX(this.maxRotation * k);
								this.camera.getMatrix(matrix);
								this.camera.restore();							
								this.matrix.preTranslate(-srcRect.centerX(), -srcRect.height());
								this.matrix.postTranslate(srcRect.centerX(), srcRect.height());
								
								canvas.save();							
								canvas.concat(matrix);
								canvas.drawBitmap(bmp, dstRect, srcRect, null);							
								canvas.restore();
							}
							else
							{
								canvas.drawBitmap(bmp, dstRect, srcRect, null);
							}						
							
							hasDraw = true;
						}
					}				
				}
			}
			
			return hasDraw;
		} 
		catch (Exception e)
		{
			try 
			{
				e.printStackTrace();
				return false;
			}
			catch (Exception ex) 
			{
				return false;
			}
		}
	}

	/**
	 * Stores the view size in a new array and sets srcRect to the view-local area starting at
	 * (0,0).
	 */
	public void setBounds(int l, int t, int r, int b)
	{			
		int mWidth = r - l;
		int mHeight = b - t;
				
        int vSize[] = {mWidth, mHeight};
		
		viewSize = vSize;
		
		srcRect.set(0, 0, mWidth, mHeight);
	}
}
