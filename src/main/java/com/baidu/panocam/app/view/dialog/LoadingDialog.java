/*
 * Wraps a plain Dialog that shows a spinning icon and cannot be dismissed by touching outside it.
 * show starts a constant-speed rotation and then shows the dialog, and hide dismisses it only
 * while it is showing. An optional OnBackPressedListener is told when the back key is released.
 */
package com.baidu.panocam.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.baidu.panocam.R;

public class LoadingDialog {
    private Context context;
    private Dialog dialog;
    private View loadingIcon;
    private RotateAnimation rotateAnimation;
    private OnBackPressedListener backListener;
    public LoadingDialog(Context context) {
        this.context = context;
        //创建Dialog
        this.dialog = new Dialog(context, R.style.loading_AlertDialog_style);
        dialog.setContentView(R.layout.dialog_loading_layout);
        dialog.setCanceledOnTouchOutside(false);//点击屏幕其他内容，Dialog不可消失
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // onKey receives both key-down and key-up events, so only key-up runs the listener.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && backListener != null){
                    backListener.onBackPressed();
                }
                // Returning false leaves the key to the dialog's default handling after the
                // listener has run.
                return false;
            }
        });
        loadingIcon = dialog.findViewById(R.id.iv_loading_progress);
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotation);
        LinearInterpolator lir = new LinearInterpolator();
        // A linear interpolator keeps the rotation speed constant instead of easing in and out.
        rotateAnimation.setInterpolator(lir);
    }
    
    /**
     * Can be set or replaced at any time, because the key listener reads the field on each event.
     */
    public void setBackListener(OnBackPressedListener onBackPressedListener){
        backListener = onBackPressedListener;
    }
    
    public void show(){
        // The same animation object is restarted on every show.
        loadingIcon.startAnimation(rotateAnimation);
        dialog.show();
    }
    
    public void hide(){
        // Checking isShowing first makes repeated hide calls do nothing.
        if(dialog.isShowing()){
            dialog.dismiss();
        }
    }
    
    public interface OnBackPressedListener{
        public void onBackPressed();
    }

}
