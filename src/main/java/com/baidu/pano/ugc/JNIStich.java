/*
 * Declares the native stitching entry points, each after init taking the handle init returned,
 * plus one Java method that native code invokes to report progress. That method wraps the task id
 * and percent in a StitchEvent and hands it on.
 */
package com.baidu.pano.ugc;

import a.a.a.c;

import com.baidu.pano.util.LogUtils;
import com.baidu.panocam.event.StitchEvent;

public class JNIStich {


	public native int init();

	public native float[] initLayerNum(int jniAddr, String path, float horangle, float verangle, int width, int height, float move_barrel);

	public native void procimage(int jniAddr, String path, int layer, float[] imuRoationParas, float angle);

	public native int getRowAndColumn(String debugPath);

	// called from native code while stitching is in progress
	public void onStitichUpdate(long taskid, int percent) {
		LogUtils.log("taskid:" + taskid + "  percent:" + percent);
		StitchEvent mStitchEvent = new StitchEvent();
		// A reported 0 is raised to 2, so no event carries zero percent; for example 0 becomes 2
		// while 50 passes through unchanged.
		if (percent==0) {
			percent=percent+2;
		}
		mStitchEvent.percent = percent;
		mStitchEvent.taskId = taskid;
		c.a().c(mStitchEvent);
	}

	public native void start(int jniAddr, long taskid, String path);

	public native void stitch(int jniAddr, int arg, String path);

	public native void cancel(int jniAddr);

	/**
	 * AppStitch passes its offset argument in the position named format here.
	 */
	public native void setimage(int jniAddr, String path, int row, int col, byte[] data, int format, int imageForamt);
}
