package com.baidu.cache.disk.naming;

/**
 * 文件名生成器，在没有指定的情况下使用 {@link HashCodeFileNameGenerator}
 *
 */
public interface FileNameGenerator {
    /** Generates file name for image defined by URI */
    String generate(String imageUri);
}
