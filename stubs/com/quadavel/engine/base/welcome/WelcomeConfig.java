// Stand-in for the quadavel welcome configuration: stage ids per page, page colours, direction.
package com.quadavel.engine.base.welcome;

public class WelcomeConfig {
    private String[][] stageIds;
    private int[][] colors;
    private boolean reversed;

    public String[][] getStageIds() {
        return stageIds;
    }

    public boolean isReversed() {
        return reversed;
    }

    public int[][] getColors() {
        return colors;
    }
}
