/*
 * Shows a banner carousel of topic activities. On construction it requests a topic list from
 * PaiApi and keeps the entries whose channels include the app's channel. It downloads their images
 * on a worker thread, then builds one page per entry on the UI thread. With more than one entry
 * the pages are added twice, and the pager stays inside that doubled range, jumping between the
 * copies without animation so the loop looks endless, while a Handler advances one page every 5
 * seconds. sequenceHolder[0] counts loadItems calls, so only the latest load may replace the
 * pages. When there is nothing to show, the view is hidden.
 */
package com.baidu.panocam.app.view.binder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.webview.PanoBrowserActivity;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.util.AppUtils;
import com.baidu.panocam.middleframe.util.BitmapUtil;
import com.baidu.request.ResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinderView extends ViewPager
{
    /**
     * A single-element array used both as the lock for the page and bitmap lists and as the load
     * counter; a result carrying an older count is dropped in applyItems.
     */
    private int[] sequenceHolder = {0,};
    private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * This is the same list the adapter holds, so sizes read here equal the adapter's page count.
     */
    private List<View> views = new ArrayList<View>();
    private BinderAdapter adapter = new BinderAdapter(views);
    private float aspectRatio = (float)1280/(float)280;
    /**
     * loadItems keeps only the first 10 entries of a longer list.
     */
    private int maxItems = 10;
    private int autoScrollDelay = 5000;
    private int width = 1080;
    /**
     * Before any layout pass, 1080 px wide at the 1280:280 ratio gives 1080 / 4.571 = 236.25,
     * truncated to 236.
     */
    private int height = (int)(width/aspectRatio);

    private Handler handler = new Handler();
    /**
     * With 2k pages (k entries shown twice), it moves to (current + 1) mod k + k, which always
     * lands in the second copy. For example, with k = 3 and current page 5, it moves to 6 % 3 + 3
     * = 3. It reschedules itself only when there are more than two pages, so a single entry never
     * scrolls.
     */
    private final Runnable autoScrollRunnable = new Runnable() {
        public void run() {
            synchronized (sequenceHolder) {
                int n = getCurrentItem() + 1;
                int total = views.size();
                if(total > 2){
                	n = n % (total / 2) + (total / 2);
                	setCurrentItem(n);
                	startAutoScroll();
                }
            }
        }
    };
    public BinderView(Context context)
    {
        super(context);
        initView();
    }

    public BinderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    /**
     * Any pending tick is removed first, so at most one is queued at a time.
     */
    private void startAutoScroll(){
        stopAutoScroll();
        handler.postDelayed(autoScrollRunnable, autoScrollDelay);
    }
    
    private void stopAutoScroll(){
        handler.removeCallbacks(autoScrollRunnable);
    }

    /**
     * Auto-scroll runs only while the view is attached; detaching removes the pending tick.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }
    
    private void initView()
    {
    	setAdapter(adapter);
        setOnPageChangeListener(new OnPageChangeListener()
        {
            public void onPageScrollStateChanged(int arg0)
            {
            }

            // An offset of zero pixels means the page has settled. On the first page the pager
            // jumps silently to size/2, and on the last page to size/2 - 1, and then the timer
            // restarts; a non-zero offset means a scroll is in progress, and auto-scroll pauses.
            // With 6 pages, for example, settling on 0 jumps to 3 and settling on 5 jumps to 2.
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {
            	if(arg2 == 0){
            		synchronized (sequenceHolder) {
	                	if(views.size() > 1){
	                		if(arg0 == 0){
	                    		setCurrentItem(views.size()/2,false);
	                    	}else if(arg0 == views.size()-1){
	                    		setCurrentItem(views.size()/2 - 1,false);
	                    	}
	                	}
            		}
                    startAutoScroll();
            	}else {
            	    stopAutoScroll();
            	}
            }

            public void onPageSelected(int arg0)
            {
            }
        });
        
        // Without a channel, no request is made and loadItems(null) hides the view.
        String channel = AppUtils.getChannel(getContext());
        if(channel != null){
            ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>() {
                // An entry is kept only when its channels array contains the app's channel, and it
                // is added once even if listed twice. A JSONException ends parsing, but entries
                // collected before it are still loaded; a missing activity array leaves the list
                // empty and hides the view.
                public void onResponse(JSONObject response)
                {
                    List<BinderItem> lst = new ArrayList<BinderItem>();
                    try
                    {
                        JSONArray aryObj = response.getJSONArray("activity");
                        for (int i = 0; i < aryObj.length(); i++)
                        {
                            JSONObject obj = aryObj.getJSONObject(i);
                            BinderItem data = new BinderItem();
                            data.setWebUrl(obj.getString("web_url"));
                            data.setImageUrl(obj.getString("image"));
                            JSONArray aryChannel = obj.getJSONArray("channels");
                            if(aryChannel != null){
                            	for (int j = 0; j < aryChannel.length(); j++)
                                {
                            		String str = aryChannel.getString(j);
                            		if(channel.equals(str)){
                            			lst.add(data);
                                        break;
                            		}
                                }
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    loadItems(lst);
                }

                public void onError(String msg)
                {
                    loadItems(null);
                }
            };
            
            // A false return is handled like an error callback, and the view is hidden.
            boolean hasRun = PaiApi.getInstance().getTopicList(listener);
            if(!hasRun){
                loadItems(null);
            }
        }else {
            loadItems(null);
        }
    }

    /**
     * Posts to the UI thread and, under the lock, applies the result only if sequence still equals
     * the counter, so an earlier, slower download cannot overwrite a newer one. Old pages are
     * removed and their bitmaps recycled before the new bitmap list takes their place.
     */
    private void applyItems(final int sequence,final List<BinderItem> lstData,final List<Bitmap> lstBmp){
        Runnable rn = new Runnable()
        {
            public void run()
            {
                synchronized (sequenceHolder)
                {
                    if (sequence == sequenceHolder[0]){
                    	
                        removeAllViews();
                        adapter.clearViews();
                        
                        for(int i = 0;i<bitmaps.size();i++){
                        	Bitmap bmp = bitmaps.get(i);
                        	if(bmp != null){
                        		bmp.recycle();
                        	}
                        }
                        bitmaps.clear();
                        bitmaps.addAll(lstBmp);
                        
                        // Pages are built only when every entry has a bitmap. Index i refers to
                        // the same entry in lstData and lstBmp because the worker drops entries
                        // whose image failed.
                        if(lstData.size() > 0 && lstBmp.size() == lstData.size()){
                        	setVisibility(VISIBLE);
                            // Casts the context to Activity to get its inflater, so this view must
                            // be created with an Activity context.
                            Activity activity = (Activity)getContext();
                            int total = lstData.size();
                            for(int i = 0;i<total;i++){
                            	View view = activity.getLayoutInflater().inflate(R.layout.binder_item, null);
                                ImageView iv = (ImageView)view.findViewById(R.id.binder_item_iv);
                                // The counter text, such as 2/3, appears only when there is more
                                // than one entry.
                                if(total > 1){
                                	TextView tv = (TextView)view.findViewById(R.id.binder_item_tv);
                                    tv.setText(""+(i+1)+"/"+total);
                                }
                                iv.setImageBitmap(bitmaps.get(i));
                                // Each page captures its own index, so a tap opens that entry's
                                // web URL in PanoBrowserActivity.
                                final int index = i;
                                view.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View view) {
										String webUrl = lstData.get(index).getWebUrl();
										PanoBrowserActivity.startBrowser(getContext(), webUrl);
									}
                                });
                                adapter.addView2(view);
                            }
                            // 多于一项时再追加一组页面，用于循环滚动
                            if(total > 1){
                            	for(int i = 0;i<total;i++){
                                	View view = activity.getLayoutInflater().inflate(R.layout.binder_item, null);
                                    ImageView iv = (ImageView)view.findViewById(R.id.binder_item_iv);
                                    iv.setImageBitmap(bitmaps.get(i));
                                    if(total > 1){
                                    	TextView tv = (TextView)view.findViewById(R.id.binder_item_tv);
                                        tv.setText(""+(i+1)+"/"+total);
                                    }
                                    final int index = i;
                                    view.setOnClickListener(new OnClickListener(){
    									@Override
    									public void onClick(View view) {
    										String webUrl = lstData.get(index).getWebUrl();
    										PanoBrowserActivity.startBrowser(getContext(), webUrl);
    									}
                                    });
                                    adapter.addView2(view);
                                }
                                adapter.notifyDataSetChanged();
                                // Starting at total, the first page of the second copy, leaves a
                                // page on each side to swipe to; with 3 entries the pager starts
                                // at page 3 of pages 0 to 5.
                                setCurrentItem(total);
                                startAutoScroll();
                            }else {
                            	adapter.notifyDataSetChanged();
                            	setCurrentItem(0);
                            }

                            updateLayoutParams();
                        }else {
                        	
                        	// At this point bitmaps already holds the new lstBmp, so these are the
                        	// bitmaps being recycled before the view is hidden.
                        	for(int i = 0;i<bitmaps.size();i++){
                            	Bitmap bmp = bitmaps.get(i);
                            	if(bmp != null){
                            		bmp.recycle();
                            	}
                            }
                        	
                            setVisibility(GONE);
                        }
                    }
                }
                // Runs for every posted result, including stale ones that were skipped above.
                adapter.notifyDataSetChanged();
            }
        };
        
        handler.post(rn);
    }
    
    /**
     * Callable from any thread. It increments the counter, trims the list to maxItems and
     * downloads the images on a new thread; a null list skips the thread and goes straight to
     * applyItems with empty lists, which hides the view.
     */
    public void loadItems(List<BinderItem> lst){
        final int sequence;
        synchronized(sequenceHolder){
            sequenceHolder[0] ++;
            sequence = sequenceHolder[0];
        }
        
        final List<BinderItem> lstData = new ArrayList<BinderItem>();
        final List<Bitmap> lstBmp = new ArrayList<Bitmap>();
        
        if(lst != null){
        	
            if(lst.size() > maxItems){
                lstData.addAll(lst.subList(0, maxItems));
            }else {
                lstData.addAll(lst);
            }
            
            Runnable rn = new Runnable()
            {
                public void run()
                {
                    // When both the download and the bundled fallback image fail, the entry is
                    // removed and i is stepped back, keeping lstData and lstBmp aligned index for
                    // index.
                    for (int i = 0; i < lstData.size(); i++)
                    {
                    	BinderItem data = lstData.get(i);
	                    Bitmap bmp = null;
	                    if (data != null)
	                    {
	                        String picUrl = data.getImageUrl();
	                        if (picUrl != null && !picUrl.isEmpty())
	                        {
	                            bmp = BitmapUtil.downloadBitmap(picUrl);
	                            if (bmp != null)
	                            {
	                                // Scaled to the width and height current when the worker
	                                // reaches this entry.
	                                bmp = BitmapUtil.scaleBitmap(bmp, width, height);
	                            }
	                        }
	                    }
	                    // A missing URL or a failed download falls back to the bundled
	                    // market_in_task_square image.
	                    if(bmp == null){
	                        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.market_in_task_square);
	                    }
	                    
	                    if(bmp == null){
	                    	lstData.remove(i);
	                    	i--;
	                    }else {
	                    	lstBmp.add(bmp);
	                    }
                    }
                    applyItems(sequence,lstData,lstBmp);
                }
            };
            
            Thread t = new Thread(rn);
            t.start();
        }else {
        	applyItems(sequence,lstData,lstBmp);
        }
    }
    
    /**
     * Records the new width and recomputes the height from the ratio; for example, 720 px wide
     * gives 720 / 4.571 = 157.5, truncated to 157.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        updateLayoutParams();
    }
    
    /**
     * Does nothing while the view is hidden. The existing params are cast to
     * RelativeLayout.LayoutParams, so the parent must be a RelativeLayout.
     */
    private void updateLayoutParams(){
        if(getVisibility() == View.VISIBLE){
            height = (int)(width/aspectRatio);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            if (lp == null)
            {
                lp = new RelativeLayout.LayoutParams(width, height);
            }
            else
            {
                lp.width = width;
                lp.height = height;
            }
            setLayoutParams(lp);
        }
    }
}
