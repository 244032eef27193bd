/*
 * Hosts four pages in a non-swipeable ViewPager and keeps the page, the bottom bar and the stored
 * index in step. Bottom-tab clicks and EventBus SelectionHolder events both go through selectTab,
 * the only place that changes currentIndex and notifies BottomBarController. currentIndex then
 * picks the fragment that receives activity results and the first chance at the back key.
 */
package com.baidu.panocam.app.activity;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.baidu.util.Logger;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.account.AlbumFragment;
import com.baidu.panocam.app.activity.find.FindFragment;
import com.baidu.panocam.app.activity.main.BaseFragment;
import com.baidu.panocam.app.activity.main.BottomBarController;
import com.baidu.panocam.app.activity.main.MineFragment;
import com.baidu.panocam.app.activity.task.list.TaskListFragment;
import com.baidu.panocam.app.event.SelectionHolder;
import com.baidu.panocam.app.view.viewpager.FragmentMapAdapter;
import com.baidu.panocam.app.view.viewpager.NoScrollViewPager;

import java.util.HashMap;

public class MainActivity extends FragmentActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Keys 0 to 3 are the pager positions, and currentFragment looks fragments up by currentIndex,
     * so these keys must match the indices that selectTab receives.
     */
    private HashMap<Integer, Fragment> fragments;
    private BaseFragment albumFragment;
    private BaseFragment findFragment;
    private BaseFragment taskFragment;
    private BaseFragment mineFragment;
    private NoScrollViewPager viewPager;

    private View albumTab, findTab, taskTab, mineTab;

    /**
     * Starts at 0, matching the pager's first page, and changes only through selectTab.
     */
    private int currentIndex;

    private BottomBarController tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // register this activity as an event subscriber
        EventBus.getDefault().register(this);

        albumTab =  findViewById(R.id.ll_bottom_album);
        findTab =  findViewById(R.id.ll_bottom_find);
        taskTab =  findViewById(R.id.ll_bottom_task);
        mineTab =  findViewById(R.id.ll_bottom_mine);

        albumTab.setOnClickListener(tabClickListener);
        findTab.setOnClickListener(tabClickListener);
        taskTab.setOnClickListener(tabClickListener);
        mineTab.setOnClickListener(tabClickListener);

        viewPager = (NoScrollViewPager) findViewById(R.id.viewpager_content);

        fragments = new HashMap<Integer, Fragment>();
        albumFragment = new AlbumFragment();
        findFragment = new FindFragment();
        taskFragment = new TaskListFragment();
        mineFragment = new MineFragment();
        fragments.put(0, albumFragment);
        fragments.put(1, findFragment);
        fragments.put(2, taskFragment);
        fragments.put(3, mineFragment);

        // ViewPager keeps this many pages alive on each side of the current one, so with four
        // pages every fragment stays created while tabs switch.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new FragmentMapAdapter(getSupportFragmentManager(), fragments));

        currentIndex = 0;

        tracker = new BottomBarController();
        tracker.bindViews(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(TAG, " onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log(TAG, " onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, " onDestroy");
        // Pairs with the register call in onCreate, so SelectionHolder events stop reaching a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log(TAG, " onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment at currentIndex gets the result here, after the default handling in
        // super.
        currentFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When the fragment does not consume back, the home screen is launched instead of
        // finishing, so this activity stays alive in the background.
        if (!currentFragment().handleBackPressed()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    /**
     * EventBus calls this on the main thread, as the method name selects, which selectTab needs
     * because it touches views; it lets other components switch tabs.
     */
    public void onEventMainThread(SelectionHolder event) {
        selectTab(event.selectedIndex);
    }

    /**
     * Does nothing when target equals currentIndex, so tapping the tab already shown has no
     * effect. Callers must pass 0 to 3; any other value leaves currentFragment without a map
     * entry. Passing false jumps to the page without the scroll animation.
     */
    private void selectTab(int target) {
        if (currentIndex != target) {
            viewPager.setCurrentItem(target, false);
            currentIndex = target;
            tracker.selectTab(target);
        }
    }

    private BaseFragment currentFragment() {
        // The cast holds because every value put into the map is a BaseFragment.
        return (BaseFragment) fragments.get(currentIndex);
    }


    View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any view id other than the four tab ids is ignored.
            switch (v.getId()) {
            case R.id.ll_bottom_album:
                selectTab(0);
                break;
            case R.id.ll_bottom_find:
                selectTab(1);
                break;
            case R.id.ll_bottom_task:
                selectTab(2);
                break;
            case R.id.ll_bottom_mine:
                selectTab(3);
                break;
            }
        }
    };

}
