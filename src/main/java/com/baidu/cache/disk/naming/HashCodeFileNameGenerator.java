/*
 * Uses the key's hashCode in decimal as the file name, so equal keys map to one file.
 */
package com.baidu.cache.disk.naming;

/**
 * 使用Uri hashCode作为文件名的文件名生成器，Default实现
 * 
 *
 */
public class HashCodeFileNameGenerator implements FileNameGenerator {

    @Override
    public String generate(String imageUri) {
        return String.valueOf(imageUri.hashCode());
    }
}
