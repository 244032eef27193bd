/*
 * Empty class with no state; only its type matters.
 */
package com.baidu.panocam.app.event;

public class SpacerHolder {
}
