package com.baidu.ufosdk.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.baidu.panocam.R;

/**
 * The "add a picture" slot at the end of the picture row.
 */
public class PlaceholderImages {
    public static Drawable defaultImage(Context context) {
        return context.getResources().getDrawable(R.drawable.taskupload_addpicture);
    }
}
