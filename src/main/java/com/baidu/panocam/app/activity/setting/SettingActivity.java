/*
 * Hosts the settings screen and passes its lifecycle and events to a SettingController. The
 * controller wires the views on create and refreshes the login row on each resume. While the
 * screen is in the foreground, update-check events received on the main thread are forwarded to
 * the controller.
 */
package com.baidu.panocam.app.activity.setting;

import android.os.Bundle;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.event.TextInfo;

public class SettingActivity extends BaseActivity {
    private SettingController controller = new SettingController();
    /**
     * Set true between onResume and onPause, so update results that arrive while the screen is
     * hidden are dropped.
     */
    private boolean visible = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_activity_setting);
        controller.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.refresh(this);
        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.onPause();
        visible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controller.dismissProgress();
    }

    @Override
    public void onEventMainThread(TextInfo event) {
        controller.cancelProgress();
        if (visible && controller.isUpdateEvent(event)) {
            controller.onUpdateEvent(this, event);
            return;
        }
        return;
    }
}
