package com.baidu.panocam.app.activity.detail;

import android.text.TextUtils;

/**
 * Whether the picture on screen can be opened in VR: a picture with a pano key can, one without
 * cannot, and nothing is known before a picture is set. The listener hears each change.
 */
public class VrAvailability {

    public enum State {
        Unknown, Able, Unable
    }

    public interface AvailabilityListener {
        void onAvailabilityChanged(boolean isAble);
    }

    private State state = State.Unknown;
    private AvailabilityListener listener;

    public void setAvailabilityListener(AvailabilityListener listener) {
        this.listener = listener;
    }

    public void setPicKey(String picKey) {
        state = TextUtils.isEmpty(picKey) ? State.Unable : State.Able;
        if (listener != null) {
            listener.onAvailabilityChanged(state == State.Able);
        }
    }

    public State getState() {
        return state;
    }
}
