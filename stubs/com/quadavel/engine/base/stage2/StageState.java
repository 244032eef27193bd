// Stand-in for the quadavel stage engine's state: the view and stage rectangles (the stand-in draws no frames, so the frame index is not kept).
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

    public void setIndex(int index) {
    }
}
