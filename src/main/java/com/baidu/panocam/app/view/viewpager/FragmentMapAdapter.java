/*
 * Serves pages from a map whose keys must be 0..size-1. The count is the map size, and each
 * position is looked up as a key.
 */
package com.baidu.panocam.app.view.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.HashMap;

/**
 * Pager adapter over fragments keyed by page index 0..size-1.
 */
public class FragmentMapAdapter extends FragmentPagerAdapter {
    private final HashMap<Integer, Fragment> fragments;

    public FragmentMapAdapter(FragmentManager fm, HashMap<Integer, Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // A position with no key gives null.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
