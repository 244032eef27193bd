/*
 * Empty class; an instance conveys nothing beyond its type.
 */
package com.baidu.panocam.app.event;

public class Placeholder {
}
