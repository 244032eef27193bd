/*
 * Holds what is needed to re-stitch one task: the stitched output path, its recorded pictures and
 * two flags that ReStitchHelper reads under its lock. A task is picked only when hasRun is false
 * and canRetry is true. The static helpers convert float arrays to and from comma-separated text.
 */
package com.baidu.panocam.app.queue.restitch;

import java.util.ArrayList;
import java.util.List;

/**
 * 重新拼接的文件,需要保存一份到本地存储,存储重新拼接所需的各个文件的路径
 */
public class ReStitchTask {

    private String stitchPath=null;//拼接后的原大图文件全路径
    /**
     * Set when processPending picks the task; never reset in the code shown.
     */
    private boolean hasRun = false;
    /**
     * Must be true before processPending will pick the task; allowRetry sets it.
     */
    private boolean canRetry = false;
    private long taskId;
    private List<PicInfo> picInfos;

    public boolean isHasRun() {
        return hasRun;
    }

    public void setHasRun(boolean hasRun) {
        this.hasRun = hasRun;
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    public void setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
    }

    public String getStitchPath() {
        return stitchPath;
    }

    public void setStitchPath(String stitchPath) {
        this.stitchPath = stitchPath;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    /**
     * Returns the live list created in the constructor, so callers add pictures through it.
     */
    public List<PicInfo> getPicInfos() {
        return picInfos;
    }

    public ReStitchTask() {
        picInfos = new ArrayList<>();
    }

    /**
     * Null gives null, and {1.0f, 2.5f} gives "1.0,2.5", using Java's float-to-text form.
     */
    public static String joinValues(float[] ary) {

        String result = null;
        if (ary != null) {
        
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < ary.length; i++) {
                if (i > 0) buffer.append(",");
                buffer.append(ary[i]);
            }
            result = buffer.toString();
        }

        return result;
    }

    /**
     * Reverses joinValues: "1.0,2.5" gives {1.0f, 2.5f}, null gives null, and a non-numeric piece
     * makes Float.parseFloat throw NumberFormatException.
     */
    public static float[] splitValues(String str) {

        float[] ary = null;
        if (str != null) {
            String valueList[] = str.split(",");
            ary = new float[valueList.length];
            for (int i = 0; i < ary.length; i++) {
                ary[i] = Float.parseFloat(valueList[i]);
            }
        }

        return ary;
    }
}
