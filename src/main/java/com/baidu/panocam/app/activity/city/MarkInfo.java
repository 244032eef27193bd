/*
 * One side-bar letter and the list position of the header row it scrolls to.
 */
package com.baidu.panocam.app.activity.city;

public class MarkInfo {
    private int index = 0;
    private String initial = null;

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getInitial() {
        return initial;
    }

    public void setInitial(String initial) {
        this.initial = initial;
    }

}
