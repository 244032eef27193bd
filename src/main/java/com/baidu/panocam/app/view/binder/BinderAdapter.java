/*
 * Feeds a ViewPager from a list of ready-made page views. Each view is added to the container when
 * its page is instantiated and removed when the page is destroyed. The list belongs to the caller,
 * and additions, clears and lookups all lock on it.
 */
package com.baidu.panocam.app.view.binder;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BinderAdapter extends PagerAdapter
{
    private List<View> views = null;

    public BinderAdapter(List<View> lstView)
    {
        views = lstView;
    }

    /**
     * Null views are skipped. The caller must call notifyDataSetChanged afterwards for the pager
     * to see new pages.
     */
    public void addView2(View view)
    {
        synchronized(views){
        	if(view != null){
        		views.add(view);
        	}
        }
    }

    public int getCount()
    {
        return views.size();
    }

    /**
     * Pages are the views themselves, so a match means the same reference; a null on either side
     * never matches.
     */
    public boolean isViewFromObject(View view, Object o)
    {
        boolean isSame = false;
        if (view != null && o != null)
        {
            if(view == o){
            	isSame = true;
            }else {
            	isSame = false;
            }
        }
        return isSame;
    }

    /**
     * A position at or past the end gives null, so instantiateItem then adds nothing and returns
     * null.
     */
    private View getViewAt(int index){
    	View view = null;
    	synchronized (views)
        {
            if (index < views.size())
            {
                view = views.get(index);
            }
    	}
    	return view;
    }
    
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        View view = getViewAt(position);
        if (view != null)
        {
            ((ViewPager) container).removeView(view);
        }
    }

    public Object instantiateItem(ViewGroup container, int position)
    {
        View view = getViewAt(position);
        if (view != null)
        {
            ((ViewPager) container).addView(view);
        }
        return view;
    }
    
    /**
     * Keeps PagerAdapter's default, so notifyDataSetChanged does not recreate pages that already
     * exist.
     */
    @Override
    public int getItemPosition(Object object)
    {
        return super.getItemPosition(object);
    }

    public void clearViews()
    {
        synchronized(views){
    		views.clear();
    	}
    }
}
