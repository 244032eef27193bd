// Stand-in for the quadavel stage engine's state: the view and stage rectangles and the frame index.
package com.quadavel.engine.base.stage2;

public class StageState {
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int stageX;
    public int stageY;
    public int stageWidth;
    public int stageHeight;
    private int index;

    public void setIndex(int index) {
        this.index = index;
    }
}
