package com.baidu.panocam.app.activity.welcome;

import android.os.Bundle;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;

/**
 * First-run welcome pages: the scroll drives the welcome animation; exit and start close it.
 */
public class WelcomeActivity extends BaseActivity {

    private WelcomeBoneController controller = new WelcomeBoneController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        controller.bind(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controller.release();
    }
}
