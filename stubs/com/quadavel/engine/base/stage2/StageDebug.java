// Stand-in for the quadavel stage engine's debug switch.
package com.quadavel.engine.base.stage2;

public class StageDebug {
    public static boolean enabled = false;
}
