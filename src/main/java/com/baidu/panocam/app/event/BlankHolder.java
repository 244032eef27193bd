package com.baidu.panocam.app.event;

/**
 * 空的Event
 */
public class BlankHolder {
}
