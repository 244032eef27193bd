/*
 * Keeps the city rows and side-bar marks for the life of the process in two static lists, so
 * reopening the picker skips the network.
 */
package com.baidu.panocam.app.activity.city;

import java.util.ArrayList;
import java.util.List;

public class CityCache {
    private static final List<CityInfo> cities = new ArrayList<CityInfo>();
    private static final List<MarkInfo> marks = new ArrayList<MarkInfo>();

    /**
     * Appends rather than replaces, so callers save only while the cache is empty.
     */
    public static void save(List<CityInfo> lstCity, List<MarkInfo> lstMark) {
        cities.addAll(lstCity);
        marks.addAll(lstMark);
    }

    /**
     * Returns the live list, not a copy.
     */
    public static List<CityInfo> getCities() {
        return cities;
    }

    public static List<MarkInfo> getMarks() {
        return marks;
    }
}
