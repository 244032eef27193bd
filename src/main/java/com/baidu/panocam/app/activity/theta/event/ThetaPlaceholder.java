package com.baidu.panocam.app.activity.theta.event;

/**
 * Holds no members.
 */
public class ThetaPlaceholder{
}
