// Stand-in for the cuteengine animation engine: told how far the welcome pages have scrolled.
package com.baidu.cuteengine.util.callback;

public interface WelcomeOnScrollCallback {
    /** percent runs from 0 (first page) to 1 (last page). */
    void onChanged(float percent);
}
