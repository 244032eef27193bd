/*
 * Provides a reusable dialog with a message and one or two text buttons, fading in over 500 ms
 * each time it appears. Callers fill in the text and click listeners with showOneButton or
 * showTwoButtons, then call show or showWithData. The attached data can be read with getData until
 * dismiss clears it.
 */
package com.baidu.panocam.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.baidu.panocam.R;

public class DefaultDialog extends Dialog {

    /**
     * Although public, this field is overwritten by show(), which passes null, so a value set
     * directly is lost when the dialog is shown.
     */
    public Object data = null;
    
    public DefaultDialog(Context context) {
        super(context, R.style.DefaultDialog);
        initView();
    }
    
    public Object getData() {        
        return data;
    }
    
    private void initView() {        
        setContentView(R.layout.default_dialog);        
    }
    
    /** 设置文本和左右两个按钮 */
    public void showTwoButtons(String textStr, ButtonInfo btnInfoLeft, ButtonInfo btnInfoRight) {     
        // If either button is missing, nothing changes. This method only fills the views; the
        // dialog still needs show or showWithData to appear.
        if (btnInfoLeft == null || btnInfoRight == null) {
            return;
        }
                
        TextView tv = (TextView) findViewById(R.id.dialog_tv);
        tv.setText(textStr);
        TextView leftTv = (TextView) findViewById(R.id.dialog_left_tv);
        leftTv.setText(btnInfoLeft.text);
        leftTv.setOnClickListener(btnInfoLeft.listener);
        TextView rightTv = (TextView) findViewById(R.id.dialog_right_tv);
        rightTv.setText(btnInfoRight.text);
        rightTv.setOnClickListener(btnInfoRight.listener);
        rightTv.setVisibility(View.VISIBLE);
    }
    
    /** 设置文本和一个按钮，隐藏右侧按钮 */
    public void showOneButton(String textStr, ButtonInfo btnInfo) {
        // A null btnInfo returns without touching any view.
        if (btnInfo == null) {
            return;
        }
        
        TextView tv = (TextView) findViewById(R.id.dialog_tv);
        tv.setText(textStr);
        TextView leftTv = (TextView) findViewById(R.id.dialog_left_tv);
        leftTv.setText(btnInfo.text);
        leftTv.setOnClickListener(btnInfo.listener);
        TextView rightTv = (TextView) findViewById(R.id.dialog_right_tv);
        // showTwoButtons makes this button visible again when the dialog is reused with two buttons.
        rightTv.setVisibility(View.GONE);
    }
    
    @Override
    public void show() {        
        showWithData(null);
    }
    
    /**
     * Data is stored before the window shows, so button listeners can read it through getData. The
     * default_dialog layout must contain pop_dialog_container.
     */
    public void showWithData(Object data) {        
        this.data = data;       
        super.show();        
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        findViewById(R.id.pop_dialog_container).startAnimation(animation);        
    }
    
    @Override
    public void dismiss() {        
        // Cleared before closing, so getData returns null once the dialog has been dismissed.
        data = null;
        super.dismiss();
    }
    
    /**
     * A plain holder; a null listener leaves its button with no click handler.
     */
    public static class ButtonInfo {
        public String text = null;
        public android.view.View.OnClickListener listener = null;
    }
}
