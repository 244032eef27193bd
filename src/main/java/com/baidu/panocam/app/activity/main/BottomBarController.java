/*
 * Keeps four bottom-bar tabs, indices 0 to 3 (album, find, task, mine), so that exactly one is
 * drawn selected, by swapping each tab's icon between its normal and pressed drawables and its
 * label between two colors. bindViews must run first. It stores the activity used for color
 * lookups, looks up the views, paints tab 0 as selected and fills the index-to-view maps.
 * selectTab then repaints only the outgoing and incoming tabs and records the new index.
 */
package com.baidu.panocam.app.activity.main;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.panocam.R;

import java.util.HashMap;

/**
 * 底部栏控制类。
 */
public class BottomBarController {
    private static final String TAG = BottomBarController.class.getSimpleName();

    private Activity activity;
    private ImageView mAlbumIcon;
    private TextView mAlbumText;
    private ImageView mFindIcon;
    private TextView mFindText;
    private ImageView mTaskIcon;
    private TextView mTaskText;
    private ImageView mMineIcon;
    private TextView mMineText;

    /**
     * Index of the tab currently drawn as pressed; starts at 0 to match the album tab that
     * bindViews highlights.
     */
    private int selectedIndex = 0;
    /**
     * Keyed by tab index 0 to 3, the same indices normalIconRes and pressedIconRes switch on, so
     * one index reaches both a tab's view and its drawable.
     */
    private HashMap<Integer, ImageView> iconViews;
    private HashMap<Integer, TextView> textViews;


    /**
     * 绑定所有控件。
     */
    public void bindViews(Activity activity) {
        this.activity = activity;

        //绑定所有图标。
        mAlbumIcon = (ImageView) activity.findViewById(R.id.iv_bottom_album);
        mFindIcon = (ImageView) activity.findViewById(R.id.iv_bottom_find);
        mTaskIcon = (ImageView) activity.findViewById(R.id.iv_bottom_task);
        mMineIcon = (ImageView) activity.findViewById(R.id.iv_bottom_mine);

        //默认选中相册。
        mAlbumIcon.setImageResource(pressedIconRes(0));

        iconViews = new HashMap<Integer, ImageView>();
        iconViews.put(0, mAlbumIcon);
        iconViews.put(1, mFindIcon);
        iconViews.put(2, mTaskIcon);
        iconViews.put(3, mMineIcon);

        //绑定所有文字。
        mAlbumText = (TextView) activity.findViewById(R.id.tv_bottom_album);
        mFindText = (TextView) activity.findViewById(R.id.tv_bottom_find);
        mTaskText = (TextView) activity.findViewById(R.id.tv_bottom_task);
        mMineText = (TextView) activity.findViewById(R.id.tv_bottom_mine);

        //默认选中项设置为按下状态。
        mAlbumText.setTextColor(pressedTextColor());

        textViews = new HashMap<Integer, TextView>();
        textViews.put(0, mAlbumText);
        textViews.put(1, mFindText);
        textViews.put(2, mTaskText);
        textViews.put(3, mMineText);
    }

    /**
     * 选中某个tab。
     */
    public void selectTab(int target) {
        // Selecting the current tab again changes nothing. Example: selectedIndex 0, target 2
        // gives tab 2 its pressed icon and color, puts tab 0 back to normal, then stores 2.
        if (target != selectedIndex) {
            //更新图标。
            iconViews.get(target).setImageResource(pressedIconRes(target));
            iconViews.get(selectedIndex).setImageResource(normalIconRes(selectedIndex));

            //更新文字。
            textViews.get(target).setTextColor(pressedTextColor());
            textViews.get(selectedIndex).setTextColor(normalTextColor());

            //更新选中项。
            selectedIndex = target;
        }
    }

    /**
     * 获取某个tab在普通状态下的图标。
     */
    private int normalIconRes(int index) {
        // An index outside 0 to 3 matches no case and returns 0.
        int iconResId = 0;
        switch (index) {
            case 0:
                iconResId = R.drawable.bottom_icon_album_normal;
                break;
            case 1:
                iconResId = R.drawable.bottom_icon_find_normal;
                break;
            case 2:
                iconResId = R.drawable.bottom_icon_task_normal;
                break;
            case 3:
                iconResId = R.drawable.bottom_icon_mine_normal;
                break;
        }
        return iconResId;
    }

    /**
     * 获取某个tab在按下状态下的图标。
     */
    private int pressedIconRes(int index) {
        int iconResId = 0;
        switch (index) {
            case 0:
                iconResId = R.drawable.bottom_icon_album_press;
                break;
            case 1:
                iconResId = R.drawable.bottom_icon_find_press;
                break;
            case 2:
                iconResId = R.drawable.bottom_icon_task_press;
                break;
            case 3:
                iconResId = R.drawable.bottom_icon_mine_press;
                break;
        }
        return iconResId;
    }

    /**
     * 获取字体颜色普通状态的颜色。
     */
    private int normalTextColor() {
        // Reads resources through the activity saved in bindViews, so both color helpers depend on
        // bindViews having run.
        return activity.getResources().getColor(R.color.main_bottombar_text_normal);
    }


    /**
     * 获取字体颜色按下状态的颜色。
     */
    private int pressedTextColor() {
        return activity.getResources().getColor(R.color.main_bottombar_text_pressed);
    }

}
