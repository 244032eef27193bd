// Stand-in for the GL renderer's scene controller: the stand-in renderer draws no scene, so there are no view angles to save.
package com.baidu.panocam.middleframe.scene;

public class SceneController {
    private static final SceneController INSTANCE = new SceneController();

    public static SceneController getInstance() {
        return INSTANCE;
    }

    public void saveState() {
    }
}
