/*
 * Returns Animation objects for views: the four bar slides are loaded from XML resources, while
 * the fades and the pulse are built in code. The View and ImageView helpers start an animation
 * right away and do nothing for a null view.
 */
package com.baidu.common.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.baidu.panocam.R;

/**
 * View animations: the bars sliding in and out, fades, and the small effects on list images.
 */
public final class AnimUtil {
    private static final long FADE_MS = 300;

    public static Animation topIn(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.anim_topview_in);
    }

    public static Animation topOut(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.anim_topvieaw_out);
    }

    public static Animation bottomIn(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.anim_bottomview_in);
    }

    public static Animation bottomOut(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.anim_bottomview_out);
    }

    public static Animation fadeIn(Context context) {
        Animation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(FADE_MS);
        return anim;
    }

    public static Animation fadeOut(Context context) {
        Animation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(FADE_MS);
        // Fill-after keeps the view at alpha 0 once the fade ends; without it the view would snap
        // back to fully visible.
        anim.setFillAfter(true);
        return anim;
    }

    /** Fades a view in. */
    public static void fadeIn(View view) {
        if (view != null) {
            view.startAnimation(fadeIn(view.getContext()));
        }
    }

    /** A freshly loaded list image fills its cell and fades in. */
    public static void adjustImage(ImageView iv) {
        if (iv != null) {
            // CENTER_CROP also makes ViewScaleType.fromImageView pick CROP for later decodes into
            // this view.
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            fadeIn(iv);
        }
    }

    public static void onImageLoaded(ImageView iv) {
        fadeIn(iv);
    }

    /** A short grow-and-back pulse, e.g. on a changed count. */
    public static void bounceText(View view) {
        if (view != null) {
            // Scales from 1 to 1.3 around the view's centre; one REVERSE repeat plays it back, so
            // the pulse lasts 150 + 150 = 300 ms and ends at normal size.
            ScaleAnimation anim = new ScaleAnimation(1f, 1.3f, 1f, 1.3f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(150);
            anim.setRepeatCount(1);
            anim.setRepeatMode(Animation.REVERSE);
            view.startAnimation(anim);
        }
    }
}
