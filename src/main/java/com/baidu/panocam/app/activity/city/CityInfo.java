/*
 * One list row: a city with its initial, or a letter header when the name stays null.
 */
package com.baidu.panocam.app.activity.city;

public class CityInfo {
    private String name = null;
    private String initial = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInitial() {
        return initial;
    }

    public void setInitial(String initial) {
        this.initial = initial;
    }

}
