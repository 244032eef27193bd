// Stand-in for the quadavel welcome configuration: stage ids per page, page colours, direction.
package com.quadavel.engine.base.welcome;

public class WelcomeConfig {
    private final String[][] stageIds;
    private final int[][] colors;
    private final boolean reversed;

    public WelcomeConfig(String[][] stageIds, int[][] colors, boolean reversed) {
        this.stageIds = stageIds;
        this.colors = colors;
        this.reversed = reversed;
    }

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
