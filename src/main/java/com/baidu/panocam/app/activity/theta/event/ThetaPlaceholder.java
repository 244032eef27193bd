package com.baidu.panocam.app.activity.theta.event;

/**
 * Holds no members; the shown code gives this class no behaviour.
 */
public class ThetaPlaceholder{
}
