package com.baidu.cache.disk;

import java.io.File;

/**
 * Maps string keys, such as image URLs, to files on disk.
 */
public interface DiskCache {
	public void put(String key, File value);
	
	/**
	 * 也可以用这个方法，取Value
	 * @param key  图片url地址
	 */
	public File getFile(String key);
}
