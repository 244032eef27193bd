package com.baidu.panocam.middleframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.event.TextInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class FoundationBaseActivityTest {

    /** Registers itself in onCreate, as the camera screen does. */
    public static class SelfRegistering extends BaseActivity {
        int texts;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            EventBus.getDefault().register(this);
        }

        @Override
        public void onEventMainThread(TextInfo e) {
            texts++;
        }
    }

    /** Leaves registration to the base, as the settings screen does. */
    public static class Plain extends BaseActivity {
        int texts;

        @Override
        public void onEventMainThread(TextInfo e) {
            texts++;
        }
    }

    /** Both kinds get each event once while paused, and are off the bus once destroyed. */
    @Test
    public void screensGetEventsOnceAndLeaveTheBus() {
        ActivityController<SelfRegistering> self = Robolectric.buildActivity(SelfRegistering.class).setup().pause();
        ActivityController<Plain> plain = Robolectric.buildActivity(Plain.class).setup().pause();

        EventBus.getDefault().post(new TextInfo());
        ShadowLooper.idleMainLooper();
        assertEquals(1, self.get().texts);
        assertEquals(1, plain.get().texts);

        self.stop().destroy();
        plain.stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(self.get()));
        assertFalse(EventBus.getDefault().isRegistered(plain.get()));
    }
}
