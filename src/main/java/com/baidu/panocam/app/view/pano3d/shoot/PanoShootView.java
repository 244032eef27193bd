/*
 * A panorama view whose shooting scene is built only when shoot() is called, not in the
 * constructor. shoot() starts the engine and sizes the preview from the capture's field of view
 * and aspect ratio. It then hands one ShootHelper to both the capture and EngineCallback. Resume
 * and pause are passed on to that helper once it exists.
 */
package com.baidu.panocam.app.view.pano3d.shoot;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.panocam.app.view.pano3d.base.EngineCallback;
import com.baidu.panocam.app.view.pano3d.base.PanoUgcView;
import com.baidu.panocam.middleframe.capture.PanoCapture;

/**
 * The 3D shooting scene of the camera screen: the live frame, the aiming marks and the shots
 * taken so far.
 */
public class PanoShootView extends PanoUgcView {
    private ShootHelper shootHelper;

    public PanoShootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void shoot() {
        initEngine();
        engine.loadShootingScene();
        PanoCapture capture = PanoCapture.getInstance();
        engine.initPreview(capture.getHorizontalFov(), capture.getAspectRatio(), 1f);
        shootHelper = new ShootHelper(engine);
        capture.setShootView(shootHelper);
        EngineCallback.setShootHelper(shootHelper);
    }

    public ShootHelper getShootHelper() {
        return shootHelper;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until shoot() has run.
        if (shootHelper != null) {
            shootHelper.onResume();
        }
    }

    @Override
    public void onPause() {
        if (shootHelper != null) {
            shootHelper.onPause();
        }
        // The helper pauses before the base view, the reverse of the order in onResume.
        super.onPause();
    }
}
