/*
 * Holds two public int fields, both starting at zero.
 */
package com.baidu.panocam.app.activity.account;

/**
 * 两个int
 */
public class IntPair {

    public int first = 0;

    public int second = 0;

}
