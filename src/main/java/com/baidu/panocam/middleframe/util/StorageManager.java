/*
 * Provides one shared instance that resolves the app's working directories under a BaiduPanoCam
 * folder on the storage chosen by StorageHelper, and deletes files and folders recursively. Each
 * path is built on its first request and then cached in a field. init must run before any path
 * getter, because getBaseDir reads the storage from the prefs that init creates.
 */
package com.baidu.panocam.middleframe.util;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.common.util.StorageHelper;

import java.io.File;

// 管理拼接结果目录及临时、缓存、下载目录
public class StorageManager{
	/**
	 * Volatile, so that the double-checked locking in getInstance publishes a fully built
	 * instance.
	 */
	private static volatile StorageManager instance = null;
	private StorageHelper prefs;
	private String baseDir;
	private String stitchedDir;
	private String downloadDir;
	private String cacheDir;
    private String tmpDir;
	private boolean debug;
	
	public static StorageManager getInstance(){
		if(instance == null){
			synchronized(StorageManager.class){
				if(instance == null){
					instance = new StorageManager();
				}
			}
		}
		return instance;
	}
	
	private StorageManager(){
	}
	
	/**
	 * Creating the stitched folder calls getStitchedDir, which needs prefs, so prefs is set before
	 * it.
	 */
	public void init(Context context, boolean debug){
		prefs = new StorageHelper(context, "BaiduPanoCam", "panougc_pref");
		this.debug = debug;
		ensureStitchedDir();

	}
	/**
	 * The base path is cached after its first use, so later calls do not pick up a change of
	 * storage.
	 */
	public String getBaseDir(){
		if(TextUtils.isEmpty(baseDir)){
			baseDir = prefs.getStorage().getPath();
			baseDir += File.separator + "BaiduPanoCam"; 
		}
		return baseDir;
	}	
	
	public String getTmpDir(){
		if(TextUtils.isEmpty(tmpDir)){
			tmpDir = getBaseDir();
			tmpDir += File.separator + "tmp";
		}
		return tmpDir;
	}		
	
	public String getCacheDir(){
		if(TextUtils.isEmpty(cacheDir)){
			cacheDir = getBaseDir();
			cacheDir += File.separator + ".imageCache";
		}
		return cacheDir;
	}
	
	public String getDownloadDir(){
		if(TextUtils.isEmpty(downloadDir)){
			downloadDir = getBaseDir();
			downloadDir += File.separator + "download";
			// Of the getters, only this one creates its folder when the path is first built; the
			// tmp and cache paths are returned without being created here.
			ensureDir(downloadDir);
		}
		return downloadDir;
	}	
	
	public String getStitchedDir(){
	    if(TextUtils.isEmpty(stitchedDir)){
	        stitchedDir = getBaseDir();
            stitchedDir += File.separator + "stitched";
	    }

		return stitchedDir;
	}
	
	public long getAvailableSpace(){
	    return prefs.getStorage().getAvailableSpace();
	}
	
	/**
	 * Removes the task's folder under tmp, named by taskID; in debug mode the folder is kept.
	 */
	public void deleteTask(long taskID){
        if(!debug){
            deletePath(getTmpDir()+File.separator+taskID);
        }       
	}
	
    /**
     * Returns false when the path does not exist; a file is deleted directly and a directory
     * recursively.
     */
    public boolean deletePath(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // 判断文件是否存在
        if (file.exists()) {
            // 判断是否是文件
            if (file.isFile()) {
                // 删除文件
                flag = deleteFile(sPath);
            } else { // 判断是否是文件夹
                flag = deleteDirectory(sPath);
            }
        }
        return flag;
    }

    private boolean deleteFile(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // 路径为文件且不为空则进行删除
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * Deletes depth first and stops at the first child that cannot be deleted, returning false and
     * leaving the rest in place. The folder itself is removed only after all its contents are
     * gone.
     */
    private boolean deleteDirectory(String sPath) {
        // 如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // listFiles returns null on an I/O error; then no children are deleted, and deleting the
        // folder itself decides the result.
        if(files != null){
            for (int i = 0; i < files.length; i++) {
                // 删除子文件
                if (files[i].isFile()) {
                    flag = deleteFile(files[i].getAbsolutePath());
                    if (!flag)
                        break;
                } // 删除子目录
                else {
                    flag = deleteDirectory(files[i].getAbsolutePath());
                    if (!flag)
                        break;
                }
            }
        }


        if (!flag)
            return false;
        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }
	
	private void ensureStitchedDir(){
		String stitchdir = StorageManager.getInstance().getStitchedDir();
		File stitchFile = new File(stitchdir);
		if(!stitchFile.exists()){
			stitchFile.mkdirs();
		}
	}
	
	
	/**
	 * Returns true when the folder already exists, and otherwise the result of mkdirs.
	 */
	public static boolean createDirectory(String dirPath) {
		boolean isCreated = true;
		File dirFile = new File(dirPath);
		if (!dirFile.exists()) {
			isCreated = dirFile.mkdirs();
		}
		
		return isCreated;
	}
	
	/**
	 * Unlike createDirectory, it does not report whether mkdirs succeeded.
	 */
	public void ensureDir(String dirPath){
		File filePath = new File(dirPath);
		if(!filePath.exists()){
			filePath.mkdirs();
		}
	}

}
