package com.baidu.panocam.app.view.pano3d.display;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.panocam.app.view.pano3d.base.DisplayViewPublisher;
import com.baidu.panocam.app.view.pano3d.base.PanoUgcView;

/**
 * 3D viewer of one panorama: a local stitched picture (loadTile) or a server panorama (setPanoId).
 * Taps and flings are published as "DisplayViewListener" events.
 */
public class PanoDisplayView extends PanoUgcView {

    public PanoDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEngine();
        touchController.setTapListener(new DisplayViewPublisher());
    }

    /**
     * Shows the picture at path; degrees holds its start yaw, yaw span, start pitch and pitch span.
     */
    public void loadTile(long taskId, String path, float[] degrees) {
        engine.loadRenderScene();
        engine.setSceneTextureUrl(path, degrees[0], degrees[1], degrees[2], degrees[3]);
        engine.renderFrame();
    }

    /** Shows the server panorama with this id, read as tiles. */
    public void setPanoId(String panoId) {
        engine.loadRenderScene();
        engine.setTilePid(panoId);
        engine.renderFrame();
    }

    /** The current view direction: heading, then pitch, in degrees. */
    public float[] getAngles() {
        return engine.getCurrentCameraPose(true);
    }
}
