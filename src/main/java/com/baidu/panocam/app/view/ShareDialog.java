/*
 * Share panel dialog that turns a tap on a platform icon into an EventBus post naming that
 * platform in a TextHolder. The ShareType given to the constructor picks one of two layouts and
 * tells onTouch which top panel bounds the tappable area. show() fades the container in. The back
 * key, and any release above or below the panel, run dismissWithAnimation, which plays an exit
 * animation and dismisses only when it ends. onClick itself never dismisses the dialog.
 */
package com.baidu.panocam.app.view;

import de.greenrobot.event.EventBus;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.sharesdk.renren.Renren;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.baidu.panocam.R;
import com.baidu.panocam.app.event.TextHolder;
import com.baidu.panocam.middleframe.util.StatLogger;

/**
 * 分享面板
 */
public class ShareDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {
    /**
     * Fixed at construction; it decides which panel onTouch measures.
     */
    private ShareType shareType;

    public ShareDialog(Context context, ShareType type) {
        super(context, R.style.ShareDialog);
        this.shareType = type;
        // PROMOTION offers four targets and PANORAMA adds QZone as a fifth. Any other value,
        // including null, sets no content view and registers no listeners.
        if (type == ShareType.PROMOTION) {
            setContentView(R.layout.share_view_promtion);

            View share_dialog_container = findViewById(R.id.share_dialog_container);

            ImageView weixin = (ImageView) findViewById(R.id.share_view_weixin_promt);
            ImageView weibo = (ImageView) findViewById(R.id.share_view_weibo_promt);
            ImageView renren = (ImageView) findViewById(R.id.share_view_renren_promt);
            ImageView timeline = (ImageView) findViewById(R.id.share_view_timeline_promt);

            // 注册一个OnClickListener
            weixin.setOnClickListener(this);
            weibo.setOnClickListener(this);
            renren.setOnClickListener(this);
            timeline.setOnClickListener(this);
            // Touches on the container that miss the icons reach onTouch, which decides whether to
            // close the dialog.
            share_dialog_container.setOnTouchListener(this);

        } else if (type == ShareType.PANORAMA) {
            setContentView(R.layout.share_view);

            View share_dialog_container = findViewById(R.id.share_dialog_container);

            ImageView weixin = (ImageView) findViewById(R.id.share_view_weixin);
            ImageView weibo = (ImageView) findViewById(R.id.share_view_weibo);
            ImageView renren = (ImageView) findViewById(R.id.share_view_renren);
            ImageView timeline = (ImageView) findViewById(R.id.share_view_timeline);
            ImageView qzone = (ImageView) findViewById(R.id.share_view_qzone);

            // 注册一个OnClickListener
            weixin.setOnClickListener(this);
            weibo.setOnClickListener(this);
            renren.setOnClickListener(this);
            timeline.setOnClickListener(this);
            qzone.setOnClickListener(this);
            share_dialog_container.setOnTouchListener(this);
        }

    }

    @Override
    public void onClick(View v) {
        TextHolder holder = new TextHolder();

        // The ids from both layouts map to the same platform name, so a subscriber does not see
        // which layout was used. Stat events are logged only for Moments, Wechat and Weibo.
        switch (v.getId()) {
        case R.id.share_view_qzone:
            holder.text = QZone.NAME;
            break;
        case R.id.share_view_timeline:
        case R.id.share_view_timeline_promt:
            holder.text = WechatMoments.NAME;
            StatLogger.logEvent(v.getContext(), "PanoUgcShare.Moment");
            break;
        case R.id.share_view_weixin:
        case R.id.share_view_weixin_promt:
            StatLogger.logEvent(v.getContext(), "PanoUgcShare.Weixin");
            holder.text = Wechat.NAME;
            break;
        case R.id.share_view_weibo:
        case R.id.share_view_weibo_promt:
            StatLogger.logEvent(v.getContext(), "PanoUgcShare.Weibo");
            // Weibo is named by a string literal rather than by a platform class constant.
            holder.text = "SinaWeibo";
            break;
        case R.id.share_view_renren:
        case R.id.share_view_renren_promt:
            holder.text = Renren.NAME;
            break;
        default:
            // An unknown id still leads to a post, with an empty name.
            holder.text = "";
            break;
        }
        EventBus.getDefault().post(holder);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int top = 0;
        int btom = 0;

        if (shareType == ShareType.PROMOTION) {
            top = v.findViewById(R.id.share_view_promtion_top).getTop();
            btom = v.findViewById(R.id.share_view_promtion_top).getBottom();
        } else if (shareType == ShareType.PANORAMA) {
            top = v.findViewById(R.id.ll_share_top).getTop();
            btom = v.findViewById(R.id.ll_share_top).getBottom();
        }
        // Despite its name, x holds the vertical position of the touch, which is compared with the
        // panel's top and bottom.
        int x = (int) event.getY();
        // Only a release outside the panel's vertical band closes the dialog. For example, with
        // the panel spanning 400 to 700, a release at 300 or 800 dismisses it and one at 500 does
        // nothing.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (x < top) {
                dismissWithAnimation();
            } else if (btom < x) {
                dismissWithAnimation();
            }

        }
        // Every touch is consumed, including those inside the band.
        return true;
    }

    @Override
    public void show() {
        super.show();
        View share_dialog_container = findViewById(R.id.share_dialog_container);
        if (share_dialog_container != null) {
            // A 500ms fade from transparent to opaque, started right after the window is shown.
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(500);
            share_dialog_container.startAnimation(animation);
        }
    }

    @Override
    public void onBackPressed() {
        // Back plays the exit animation instead of closing the dialog at once.
        dismissWithAnimation();
    }

    public void dismissWithAnimation() {
        View share_dialog_container = findViewById(R.id.share_dialog_container);
        if (share_dialog_container != null) {
            Animation shareViewAnim = share_dialog_container.getAnimation();
            // The exit animation starts only when no animation is attached to the container, so
            // calls made while one is attached do nothing.
            if (shareViewAnim == null) {
                shareViewAnim = AnimationUtils.loadAnimation(getContext(), R.anim.share_web_out);
                shareViewAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // dismiss is posted rather than called inside the animation callback, so
                        // the window closes after the callback has returned.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    }
                });
                share_dialog_container.startAnimation(shareViewAnim);
            }
        }
    }

    /**
     * Chooses the layout and the touch band.
     */
    public static enum ShareType {
        PROMOTION, PANORAMA
    }
}
