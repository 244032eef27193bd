/*
 * Shows a three-page guide in a ViewPager over two cross-fading background views. Each page view
 * is inflated once in onCreate and kept in pages, and the adapter attaches and detaches those same
 * instances. As the user swipes, onPageScrolled passes the page index and scroll fraction to both
 * BackgroundImageview instances, so their images blend in step with the pager. The close button,
 * and the go button on the third page, both open CamActivity and finish this activity.
 */
package com.baidu.panocam.app.activity.welcome;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.util.Logger;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.camera.CamActivity;

import java.util.ArrayList;
import java.util.List;

public class PanoGuideActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = PanoGuideActivity.class.getSimpleName();
    private BackgroundImageview bgImageView = null;//背景
    private BackgroundImageview bottomImageView = null;

    private List<Drawable> bgDrawables;
    private List<Drawable> bottomDrawables;

    private ViewPager viewPager = null;
    private View closeButton;
    private View goButton;
    /**
     * Holds the prebuilt page views by pager position; the adapter's count and items come from
     * here.
     */
    private ArrayList<View> pages = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panoguide);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        bgImageView = (BackgroundImageview) findViewById(R.id.iv_panoguide_bg_new);
        bottomImageView = (BackgroundImageview) findViewById(R.id.iv_panoguide_bottom_new);
        // Inflated without a parent so the pager can attach them later, which means layout
        // parameters on each layout root are not applied.
        View view1 = LayoutInflater.from(this).inflate(R.layout.layout_panoguide_one, null);
        View view2 = LayoutInflater.from(this).inflate(R.layout.layout_panoguide_two, null);
        View view3 = LayoutInflater.from(this).inflate(R.layout.layout_panoguide_three, null);
        pages.add(view1);
        pages.add(view2);
        pages.add(view3);
        closeButton = findViewById(R.id.iv_panoguide_close);
        closeButton.setOnClickListener(this);
        // Looked up in the third page's view, not the activity layout, because the go button
        // exists only on that page.
        goButton = view3.findViewById(R.id.iv_panoguide_go);
        goButton.setOnClickListener(this);
        bgDrawables = new ArrayList<Drawable>();
        bgDrawables.add(this.getResources().getDrawable(R.drawable.pano_guide_bg_1));
        bgDrawables.add(this.getResources().getDrawable(R.drawable.pano_guide_bg_2));
        bgDrawables.add(this.getResources().getDrawable(R.drawable.pano_guide_bg_3));
        bottomDrawables = new ArrayList<Drawable>();
        bottomDrawables.add(this.getResources().getDrawable(R.drawable.pano_guide_bottom_1));
        bottomDrawables.add(this.getResources().getDrawable(R.drawable.pano_guide_bottom_2));
        bottomDrawables.add(this.getResources().getDrawable(R.drawable.pano_guide_bottom_3));
        // Each list holds three drawables, one per page, so the indices match the page index the
        // pager reports.
        bgImageView.setDrawables(bgDrawables);
        bottomImageView.setDrawables(bottomDrawables);
        bottomImageView.setFinished();
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager) container).removeView(pages.get(position));
            }

            // Returns the page view itself as the key, which isViewFromObject then compares by
            // identity.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ((ViewPager) container).addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }


            // The inherited result keeps every page at its position, so the pager never re-creates
            // items.
            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                Logger.log(TAG, "arg0 =" + arg0 + ",arg1 = " + arg1);
                // arg0 is the leftmost visible page and arg1 its scroll fraction. Swiping from
                // page 0 to 1 raises arg1 from 0 toward 1, fading both backgrounds from drawable 0
                // to drawable 1. Both views get the same values and are redrawn together.
                bgImageView.setDegree(arg1);
                bgImageView.setPosition(arg0);
                bgImageView.invalidate();
                bottomImageView.setDegree(arg1);
                bottomImageView.setPosition(arg0);
                bottomImageView.invalidate();
            }

            @Override
            public void onPageSelected(int arg0) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both buttons share one exit path to the camera screen.
            case R.id.iv_panoguide_go:
            case R.id.iv_panoguide_close:
                Intent intent = new Intent(this, CamActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
        }
    }
}
