package com.baidu.panocam.app.activity;

import android.app.Activity;

import com.baidu.panocam.app.event.TextInfo;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's screens. It puts the screen on the event bus once the subclass's onCreate has
 * run (a subclass that registered itself is left alone) and takes it off in onDestroy, so events
 * still arrive while the screen is paused.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        registerEvents(this);
    }

    @Override
    protected void onDestroy() {
        unregisterEvents(this);
        super.onDestroy();
    }

    /** A text message posted on the bus; subclasses that show such messages override this. */
    public void onEventMainThread(TextInfo e) {
    }

    /** Registers the subscriber when it is not registered yet. */
    public static void registerEvents(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregisterEvents(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }
}
