/*
 * Keeps one eagerly created stitching object that wraps a JNIStich and the integer handle its
 * native init returns. Every public method except cancel forwards its arguments to the matching
 * native call with that handle prepended, so all callers of getInstance share one native state.
 */
package com.baidu.pano.ugc;

public class AppStitch {
	private static AppStitch singObj;
	private JNIStich mJniStich;
	private int mAddr;

	private AppStitch() {
		mJniStich = null;
		mJniStich = new JNIStich();
		// The handle is stored once here and passed as the first argument of every later native
		// call.
		mAddr = mJniStich.init();
	}

	public static AppStitch getInstance() {
		return singObj;
	}

	public float[] init(String path, float horViewAngle, float verViewAngle,
			int width, int height, float moveBarrel) {
		return mJniStich.initLayerNum(mAddr, path, horViewAngle, verViewAngle,
				width, height, moveBarrel);
	}

	public void procImage(String path, int layer, float[] imuRoationParas,
			float angle) {
		mJniStich.procimage(mAddr, path, layer, imuRoationParas, angle);
	}

	public void stitch(int index, String resPath) {
		mJniStich.stitch(mAddr, index, resPath);
	}

	public void start(long taskid, String tempPath) {
		mJniStich.start(mAddr, taskid, tempPath);
	}

	public void cancel() {

	}

	public void setImage(String fileName, int row, int col, byte[] buf,
			int offset, int imageforamt) {
		mJniStich.setimage(mAddr, fileName, row, col, buf, offset, imageforamt);
	}

	static {
		singObj = new AppStitch();
	}
}
