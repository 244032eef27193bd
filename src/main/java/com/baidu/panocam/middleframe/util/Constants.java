package com.baidu.panocam.middleframe.util;

/**
 * Holds app-wide tuning values as non-final static fields, so any code can change them at runtime.
 * They cover zoom bounds, grid, thumbnail and share layouts, distance thresholds, layer names,
 * delays, an angle step, the texture size limit and the roll limit for a level first photo.
 * PanoModelParser uses the texture limit to convert image pixels to angles.
 */
public class Constants {
    /**
     * defaultZoom lies between minZoom and maxZoom.
     */
    public static float maxZoom = 3;
    public static float minZoom = 1;
    public static float defaultZoom = 2;
    
    public static int gridColumns = 3;
    public static int gridRows = 2;

    public static int thumbColumns = 4;
    public static int thumbRows = 4;
    public static int shareColumns = 2;

    
    public static float maxDistance = 10000;
    public static float midDistance = 5000;
    public static float minDistance = 500;

    public static String previewLayer = "preview_layer";
    public static String displayLayer = "display_layer";
    public static String markerLayer = "marker_layer";
    public static String resultLayer = "result_layer";
    public static String backgroundLayer = "background_layer";

    
    public static long shortDelay = 200;
    public static long longDelay = 2000;
    public static long mediumDelay = 1000;
    
    public static float angleStep = 36;
    
    /**
     * PanoModelParser treats an image of this size as a full 360 by 180 degree panorama; the 2:1
     * size matches the 2:1 ratio of those spans.
     */
    public static int maxTextureWidth = 4096;
    public static int maxTextureHeight = 2048;
    
    public static float scrollSensitivity = 5.0f;

    /**
     * Largest roll, in degrees, at which the first photo still counts as level.
     */
    public static float levelRollMax = 5;
}
