/*
 * Orders camera sizes by width, widest first, and ignores height. Sizes of equal width compare as
 * equal, so Collections.sort, which is stable, keeps them in their original order.
 */
package com.baidu.panocam.middleframe.util;

import android.hardware.Camera.Size;

import java.util.Comparator;

public class SizeComparator implements Comparator{
	@Override
	public int compare(Object lhs, Object rhs) {
		// The raw casts require the list to hold only Camera.Size objects; anything else throws
		// ClassCastException.
		return compareWidth((Size)lhs, (Size)rhs);
	}
	
	public int compareWidth(Size lhs, Size rhs){
		if (lhs.width == rhs.width) {  
	            return 0;  
	        } else if (lhs.width > rhs.width) {  
	            return -1;  
	        } else {  
	            return 1;  
	        }  
	}

}
