/*
 * Chooses a camera picture size from the sizes a device offers, writes GPS position, make and
 * model into an image's EXIF, and maps a rotation in degrees to an index from 0 to 3. Size
 * selection first looks for an exact match to the reference size in either orientation. Next it
 * searches the list, sorted widest first, for a roughly 4:3 size smaller than the reference.
 * Failing that, it takes the middle entry of the list.
 */
package com.baidu.panocam.middleframe.util;

import android.hardware.Camera.Size;
import android.location.Location;
import android.media.ExifInterface;

import com.baidu.util.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ImageUtil {
	private static SizeComparator sizeComparator = new SizeComparator();
	static int defaultWidth = 1280;

	/**
	 * First pass returns at once on an exact match or on a match with width and height swapped.
	 * For 1280x960, a 960x1280 entry matches.
	 */
	public static int[] pickPictureSize(List<Size> lstSize, int referWidth, int referHeight){
		for(int i = 0; i < lstSize.size(); i ++){
			int width = lstSize.get(i).width;
			int height = lstSize.get(i).height;
			if((width == referWidth && height == referHeight) || (width == referHeight && height == referWidth)){
				return new int[]{width, height};
			}
		}
		// Sorts the caller's list in place, widest first, so the search below meets larger sizes
		// first.
		Collections.sort(lstSize, sizeComparator);		
		
		int j = 0;
		for(Size size : lstSize){
			// Both sides are compared against referWidth. For 1280, 1024x768 qualifies, but
			// 1280x720 does not because its width is not below 1280.
			if(size.width < referWidth && size.height < referWidth){
				// Width over height must be within 0.2 of 1.33: 1024x768 gives 1.333 and passes,
				// 1280x720 gives 1.78 and fails.
				if(isAspectRatio(size, 1.33f)){
				    Logger.log("dev", "最终设置图片尺寸:w = " + size.width + "h = " + size.height);
					break;
				}
			}
			j++;
		}
		
		// No size qualified, so the middle entry of the sorted list is used, e.g. index 3 of 7.
		if(j == lstSize.size()){
			j = lstSize.size() / 2;
		}
		return new int[]{lstSize.get(j).width, lstSize.get(j).height};
	}
	
	public static int[] pickLargePictureSize(List<Size> lstSize) {
		int[] ary = pickPictureSize(lstSize, 1280, 960);
		Logger.log("use large picture size: ", "w=" + ary[0] + ";   h=" + ary[1]);

		int expectPixels = 1280*960;
		int actualPixels = ary[0]*ary[1];
		if((float)actualPixels / expectPixels > 3){
		    ary = pickPictureSize(lstSize, 1280, 960);
		}
		return ary;
	}
	

	public static int[] pickDefaultSize(List<Size> lstSize) {
		return pickPictureSize(lstSize, 1280, 960);
	}
	
	private static boolean isAspectRatio(Size size, float ratio) {
	    // The width is cast to float so the division keeps its fraction.
	    float dif = (float)size.width/(size.height) ;
		return  Math.abs(dif - ratio) <= 0.2;

	}
	
	public static void writeExif(String path, double latitude, double longitude, String make, String model) {
		try {
			ExifInterface exif = new ExifInterface(path);

			// A zero latitude or longitude counts as no fix, and no GPS tags are written; make and
			// model are still set.
			if(latitude != 0 && longitude != 0){

    			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toGpsString(latitude));
    			// Zero cannot reach this line, so positive means north and negative means south;
    			// the same holds for east and west below.
    			String latRef = (latitude > 0) ? "N" : "S";
    			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);

    			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toGpsString(longitude));
    			String lonRef = (longitude > 0) ? "E" : "W";
    			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lonRef);
			}	

			exif.setAttribute(ExifInterface.TAG_MAKE, make);
			exif.setAttribute(ExifInterface.TAG_MODEL, model);
			exif.saveAttributes();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Builds the EXIF rational text degrees/1,minutes/1,seconds/1 from the absolute value and
	 * drops the fraction of the seconds; 39.5 becomes 39/1,30/1,0/1.
	 */
	private static String toGpsString(double gpsInfo){
		String [] splits = Location.convert(Math.abs(gpsInfo), Location.FORMAT_SECONDS).split(":");
		String[] secnds = splits[2].split("\\.");
		String seconds;
		if(secnds.length == 0){
			seconds = splits[2];
		}else{
			seconds = secnds[0];
		}
		return splits[0]+"/1,"+splits[1]+"/1,"+seconds+"/1";
	}
	
	/**
	 * Maps 90, 180 and 270 to 1, 2 and 3; any other value, including 0 and negative angles, gives
	 * 0.
	 */
	public static int orientationToIndex(final int o) {
	    int type = 0;
	    switch(o) {
	    case 90: type = 1; break;
	    case 180: type = 2; break;
	    case 270: type = 3; break;
	    default: type = 0; break;
	    }
	    
	    return type;
	}
}
