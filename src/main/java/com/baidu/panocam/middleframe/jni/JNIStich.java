/*
 * Declares the native stitching interface and the two methods that native code calls back into.
 * Every native method except init and getRowAndColumn takes the instance handle as its first
 * argument; init is the call that produces that handle. The callbacks turn native reports into
 * events posted on the default EventBus, so code that wants progress or crop values subscribes to
 * StitchUpdateEvent and OrientationHolder.
 */
package com.baidu.panocam.middleframe.jni;

import de.greenrobot.event.EventBus;

import com.baidu.util.Logger;
import com.baidu.panocam.app.event.OrientationHolder;
import com.baidu.panocam.app.event.StitchUpdateEvent;

public class JNIStich {
	// 由native层回调，报告拼接进度
	public void onStitichUpdate(long taskid, int percent){
		Logger.log("taskid:"+taskid+"  percent:"+percent);
		StitchUpdateEvent event = new StitchUpdateEvent();
		if(percent == 0){
			event.progress = percent + 2;
		}else{
			event.progress =percent;
		}
		
		event.taskId = taskid;
		EventBus.getDefault().post(event);
	}
	// 由native层回调，报告裁剪像素
	public void onGetCropPixel(long taskid,int offsetx,int starty,int offsety){
		OrientationHolder orientationHolder = new OrientationHolder();
		orientationHolder.time = taskid;
		orientationHolder.pitch = offsetx;
		orientationHolder.yaw = starty;
		orientationHolder.roll = offsety;
		EventBus.getDefault().post(orientationHolder);
	}

    public native int getRowAndColumn(String imgPath);
	
	/**
	 * 创建拼接库时使用
	 */
	 public native float[] initLayerNum(int addr,String tmpDir,float horViewAngle,float verViewAngle,int width,int height,float degree);
	 
	 /**
	  * 获取拼接库的一个实例
	  */
	 public native int init();
	 
	 public native void start(int addr,long taskId,String tmpDir);
	 
	 public native void cancel(int addr);
	 
	 /**
	  * 设置图像源
	  * @param len 码流的长度
	  * @param buffer 包含码流内容的缓冲区
	  * @param format 图片编码格式
	  */
	 public native void setimage(int addr,String name,int w,int h,byte[] buffer,int len,int format);
	 
	 /**
	  * 拼接方法
	  */
	 public native void procimage(int addr,String name,int encodeType,float[] gyroMatix,float adjPitch);
	 
	 /**
	  * 生成tile方法
	  */
	 public native void generateTile(int addr,String imageFile,String tmpDir);
	 
	 /**
	  * 拼接结束调用
	  */
	 public native void stitch(int addr,int numPictures,String resultFile,String tmpDir);
}
