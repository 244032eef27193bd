/*
 * Draws the title tag for each find list row. loadBitmaps decodes the background and icon once
 * into static fields, and createTagBitmap stretches the background, writes the name at the left
 * and puts the icon with the picture count at the right. createTagBitmap returns null until both
 * bitmaps exist, or for a non-positive size. formatJobTitle produces the name_count string that
 * createTagBitmap splits apart.
 */
package com.baidu.panocam.app.activity.find;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.baidu.cuteengine.util.pic.BmpHelper;

public class ListItemDrawer {

	private static Bitmap bgBitmap = null;
	private static Bitmap iconBitmap = null;

	public static void loadBitmaps(Resources res, int resBg, int resicon) {
		if (res != null) {
			bgBitmap = BitmapFactory.decodeResource(res, resBg);
			iconBitmap = BitmapFactory.decodeResource(res, resicon);
		}
	}

	/**
	 * 将name和picNum编码为 name_picNum
	 */
	public static String formatJobTitle(String name, int picNum) {
		return name + "_" + picNum;
	}

	/**
	 * 在背景图上绘制名称,右边绘制图标和图片数量
	 */
	public static Bitmap createTagBitmap(int btnWidth, int btnHeight,
			String rawTitle, float textSize, int textColor, int leftPadding,
			int topPadding) {

		Bitmap bmp = null;
		if (btnWidth > 0 && btnHeight > 0 && bgBitmap != null
				&& iconBitmap != null) {

			if (rawTitle == null) {
				rawTitle = "";
			}

			TextPaint tp = new TextPaint();
			tp.setTextSize(textSize);
			bmp = Bitmap.createBitmap(btnWidth, btnHeight, Bitmap.Config.ARGB_8888);
			Canvas memCanvas = new Canvas(bmp);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			memCanvas.drawBitmap(bgBitmap, null, new Rect(0, 0, btnWidth, btnHeight), paint);

			int picHeight = btnHeight / 2;
			int picWidth = iconBitmap.getWidth() * picHeight
					/ iconBitmap.getHeight();
			int picStartY = btnHeight * 3 / 10;
			// For "My_trip_12" the count is "12" and the name is "My_trip"; a title with no
			// underscore gets count "0" and keeps its full text as the name.
			String[] ary = rawTitle.split("_");
			String picNumStr = "0";
			if (ary.length > 1) {
				picNumStr = ary[ary.length - 1];
			}
			String name = rawTitle.endsWith("_" + picNumStr)
					? rawTitle.substring(0, rawTitle.length() - picNumStr.length() - 1)
					: rawTitle;
			// For a 600 by 80 tag with padding 26 and a square icon: picWidth 40, name width 600 -
			// 52 - 40 - 120 = 388, icon at x 434, count text at x 494.
			int nameLength = btnWidth - leftPadding * 2 - picWidth
					- btnHeight * 3 / 2;
			int nameStartX = leftPadding;
			name = BmpHelper.getMaxCharacterOfSingleLine(name, textSize, nameLength);
			paint.setTextSize(textSize);
			paint.setColor(textColor);
			// Text is drawn on a baseline textSize below topPadding.
			memCanvas.drawText(name, nameStartX, topPadding+textSize, paint);

			int iconStartX = nameStartX + nameLength + btnHeight / 4;
			// 图标,其右边绘制图片数量
			memCanvas.drawBitmap(iconBitmap, null, new Rect(iconStartX, picStartY,
					iconStartX + picWidth, picStartY + picHeight), paint);

			memCanvas.drawText(picNumStr, iconStartX + picWidth + btnHeight / 4,
					topPadding+textSize, paint);
		}

		return bmp;
	}
}
