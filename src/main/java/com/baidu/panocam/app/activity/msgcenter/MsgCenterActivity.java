/*
 * Message centre screen: it sets the layout, then hands the screen to MsgCenterController.
 */
package com.baidu.panocam.app.activity.msgcenter;

import android.os.Bundle;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.msgcenter.ui.MsgCenterController;

/**
 * 消息中心
 */
public class MsgCenterActivity extends BaseActivity {
    private final MsgCenterController controller = new MsgCenterController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_center_page);
        // Runs after setContentView, so the layout's views exist when the controller is bound.
        controller.bindView(this);
    }
}
