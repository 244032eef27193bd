/*
 * Writes downloaded image bytes to a file and can then generate tiles from it into a directory
 * derived from the file name. saveAndStitch calls saveResponse first and starts tiling only when
 * that write returned true.
 */
package com.baidu.panocam.app.activity.theta.util;

import com.baidu.panocam.app.activity.theta.ThetaConnecter;
import com.baidu.panocam.middleframe.jni.AppStitch;
import com.baidu.panocam.middleframe.util.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThetaTileSaver {

	private static final String TAG = ThetaTileSaver.class.getSimpleName();

	public boolean saveResponse(byte[] data, long taskId, String filename, ThetaConnecter.PhotoListener listener) {
		// Null or empty data returns false without calling the listener, unlike a write error,
		// which reports onPhotoFail.
		if (data == null || data.length == 0) {
			return false;
		}

		FileOutputStream fos = null;

		File file = new File(filename);
		if (file.exists()) {
			// Deleting first means the new bytes fully replace any earlier file at this path.
			file.delete();
		}

		try {
			fos = new FileOutputStream(file);
			fos.write(data, 0, data.length);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			listener.onPhotoFail(taskId, "");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * 保存并生成瓦片图
	 */
	public boolean saveAndStitch(byte[] data, final long taskId, String filename,
	                             ThetaConnecter.PhotoListener listener) {
		if (saveResponse(data, taskId, filename, listener)) {
			// The path is cut at the last "theta", so <dir>/20240101120000theta.jpg gives
			// <dir>/20240101120000 as the tile directory. If a name has no "theta", lastIndexOf
			// returns -1 and substring throws.
			String saveTilePath = filename.substring(0, filename.lastIndexOf("theta"));
			StorageManager.createDirectory(saveTilePath);
			AppStitch.getInstance().generateTile(filename, saveTilePath);
			return true;
		}
		return false;
	}
}
