/*
 * Wraps one native stitching instance behind a process-wide singleton: the constructor creates it
 * and keeps its handle in mAddr. Every public method forwards that handle and its own arguments to
 * the matching JNIStich native call, so the native side sees all calls for this instance through
 * the same handle.
 */
package com.baidu.panocam.middleframe.jni;

/*
 * 封装图片拼接操作
 * 所有对图片进行拼接的操作请使用此类
 */

public class AppStitch {
	/**
	 * Created eagerly when the class loads, and the constructor calls native methods, so the
	 * native library must already be loaded before AppStitch is first referenced.
	 */
	private static AppStitch singObj = new AppStitch();
	private AppStitch(){
		mJniStich = new JNIStich();
		mAddr = mJniStich.init();
	}
	
	/**
	 * This initializer runs before the constructor body, so the JNIStich assigned in the
	 * constructor is the one that is kept.
	 */
	private JNIStich mJniStich = null;
	
	/**
	 * Native instance handle returned by init(); it is passed as the first argument to every
	 * forwarded call.
	 */
	private int mAddr ;
	
	public static AppStitch getInstance(){
		
		return singObj;
	}
	
	/**
	 * @param horViewAngle 水平视角
	 * @param verViewAngle  垂直视角
	 */
	public float[] init(String tmpDir,float horViewAngle,float verViewAngle,int width,int height,float degree){
		return mJniStich.initLayerNum(mAddr,tmpDir, horViewAngle, verViewAngle, width,height,degree);
	}
	
	/**
	 * 传入参数给拼接
	 */
	public void procImage(String imgName,int index,float[] matrix,float gyroVal){
		mJniStich.procimage(mAddr,imgName,index,matrix,gyroVal);
	}
	
	/**
	 * @param resultName  最终的文件路径
	 */
	public void stitch(int numImage,String resultName,String tileFolderPath){
		mJniStich.stitch(mAddr,numImage,resultName,tileFolderPath);
	}
	
	public void start(long taskid,String tmpDir){
		mJniStich.start(mAddr,taskid,tmpDir);
	}
	
	public void cancel(){
	}
	
	/**
	 *  通过设置码流直接传入图像
	 * @param srcByteArray 包含码流内容的缓冲区
	 * @param len 码流的长度
	 * @param type 图片编码格式
	 */
	public void setImage(String imgName,int width,int height,byte[] srcByteArray,int len,int type){
		mJniStich.setimage(mAddr,imgName,width,height,srcByteArray,len,type);
	}
	
	/**
	 * 生成tile
	 */
	public void generateTile(String picPath,String tileFolderPath){
		mJniStich.generateTile(mAddr,picPath,tileFolderPath);
	}
	
}
