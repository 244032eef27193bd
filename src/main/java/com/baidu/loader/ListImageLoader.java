/*
 * Loads bitmaps for list or grid rows on background threads, keeps them in a bounded memory cache
 * and hands them to the ImageViews whose tags still want them. The scroll listener records the
 * first visible row and allows loading only while the list is idle or touch-scrolling.
 * scheduleLoading posts loadRunnable, which starts one thread for each free slot in loadingKeys.
 * Each thread loads rows forward and then backward around the first visible row, and repeats while
 * needsReload is set. Decoded bitmaps go to the cache, and notifyViews posts updates to the
 * matching views.
 */
package com.baidu.loader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.baidu.util.Logger;
import com.baidu.panocam.middleframe.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

 /**
  * 使用示例：
 <pre>
   static ListImageLoader loader = new ListImageLoader();
  
   //resId是给imageView设置的默认图片（占位图），传入-1时将不处理。
   ImageLoadTag.attach(iv, loader).setPlaceholder(R.drawable.placeholder); 
   
   //绑定图片路径
   ImageLoadTag.bind(iv, path);
   
   //--- ItemCallback接口------------
   ListImageLoader.ItemCallback callback = new ListImageLoader.ItemCallback() {
            @Override
            public void onImageLoaded(ImageView iv) {
                    iv.invalidate();
            }
            @Override
            public String getKey(Object data) {
                    return ((ItemData)data).icon;
            }
   };
   
    //----------------------
 	//初始化配置部分此处是任意常量
   loader.setThreadCount(2);  //默认线程数是2
   loader.setVisibleRange(3, 10); //pagesize（可视item内存倍数，默认3）和可视item数量
   loader.setViewSize(40, 40); //限定缩放
   loader.setCachePath(cachePath);  //设置图片缓存路径

   //------- 添加滚动监听，滚动状态变化时自动允许或暂停加载------------
   //容器可以是ListView和GridView等
   ListView lv = (ListView)findViewById(R.id.listView);
   lv.setOnScrollListener(loader.createScrollListener(data, callback));
   <b>or</b>
   GridView gv = (GridView)findViewById(R.id.gridView);
   gv.setOnScrollListener(loader.createScrollListener(data, callback));
   
   //------- 在onDestroy()中调用----
   loader.release();
</pre>	 
 *
 */
public class ListImageLoader {
	//加载中标志
    private static String LOADING = "ing";

    /**
     * Bound to the Looper of the thread that builds the loader, which is where loadRunnable runs.
     */
    private Handler handler = new Handler();
    private BitmapLruCache memoryCache = new BitmapLruCache();
    private ItemCallback callback = null;
    /**
     * Set by bindListView or createScrollListener, then read by index from the loader threads.
     */
    private List<?> dataList = null;
    /**
     * Both must be non-zero for any row to load, because runLoader checks their product.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    //可视的第一条item的index
    private int firstVisibleIndex = 0;
    //实际可视数量
    private int visibleCount = 0;
    //内存数量相对于可视数量的倍数
    private int pageSize = 3;
    /**
     * One slot per loader thread: null marks it free, LOADING marks a thread that owns it between
     * items, and any other value is the key being decoded. The list is also the lock for this
     * state.
     */
    private List<String> loadingKeys = new ArrayList<String>();
    private List<ImageView> imageViews = new ArrayList<ImageView>();
    private String cachePath = null;
    /**
     * Cleared by a fling, pause or release; running threads leave their current pass when they see
     * it false.
     */
    private boolean allowLoad = true;
    /**
     * Set when the first visible row changes or a run is posted, so that a running thread makes
     * another pass instead of ending.
     */
    private boolean needsReload = false;
    
    public interface ItemCallback {
            public String getKey(Object entry);
            public void onImageLoaded(ImageView iv);
    }

    protected void registerView(ImageView iv) {
        if (iv != null) {
            synchronized (imageViews) {
                if (!imageViews.contains(iv)) {
                    imageViews.add(iv);
                }
            }
        }
    }
    
    protected void unregisterView(ImageView iv) {
        synchronized (imageViews) {
            imageViews.remove(iv);
        }
    }

    
    public ListImageLoader() {
        setThreadCount(2);
    }
    
    public void setCachePath(String path) {
        this.cachePath = path;
    }
    /**
     * 设置显示图片大小
     */
    public void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }
    
    /**
     * 设置线程数
     */
    public void setThreadCount(int count) {
        synchronized (loadingKeys) {
            loadingKeys.clear();
            // The slot count is the upper bound on loader threads that loadRunnable starts.
            for (int i = 0; i < count; i++) {
                loadingKeys.add(null);
            }
        }
    }
    
    /**
     * 设置显示和预加载数量
     */
    public void setVisibleRange(int pageSize, int visibleCount) {
        this.visibleCount = visibleCount;
        this.pageSize = pageSize;
        
        // The memory cache holds visibleCount times (pageSize + 1) bitmaps, e.g. 10 visible rows
        // with pageSize 3 keep 40.
        memoryCache.setMaxSize(this.visibleCount * (this.pageSize + 1));
    }
    
    /**
     * 无需绑定AbsListView.OnScrollListener
     */
    public void bindListView(AbsListView listView, List<?> list, ItemCallback callback) {
            dataList = list;
            this.callback = callback;
            listView.setOnScrollListener(buildScrollListener());
    }
    
    public AbsListView.OnScrollListener createScrollListener(List<?> list, ItemCallback callback) {
            dataList = list;
            this.callback = callback;
            return buildScrollListener();
    }

    private void setAllowLoad(boolean allow) {
        allowLoad = allow;
        
        if (allowLoad) {
            // Allowing starts a run at once; disallowing stops no thread directly, and threads
            // break out at their next allowLoad check.
            scheduleLoading();
        }
    }
    
    protected void scheduleLoading() {
        // Removing first collapses repeated requests into one pending run.
        handler.removeCallbacks(loadRunnable);
        handler.post(loadRunnable);
    }
    
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if (!allowLoad) {
                    return ;
            }
            needsReload = true;
            synchronized (loadingKeys) {
                final int n = loadingKeys.size();
                for (int i = 0; i < n; i++) {
                    String str = loadingKeys.get(i);
                    // Only free slots get a new thread, and marking a slot LOADING before the
                    // start keeps the next run from starting a second thread for it.
                    if (str == null) {
                        loadingKeys.set(i, LOADING);
                        final int i2 = i;
                        Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    android.os.Process.setThreadPriority(3);
                                    ListImageLoader.this.runLoader(i2);
                                }
                        });
                    	t.start();
                    }
                }
            }
        }
    };
    
    /**
     * Loads one row using thread slot nThread. It resolves the row's key through the callback,
     * skips keys that are cached or held by any slot, and claims the key while decoding. It then
     * caches the bitmap and notifies views. Any exception, such as an index past the list end, is
     * logged and the row is skipped.
     */
    private void loadItem(int nThread, int nData) {
        try {
                Object obj = dataList.get(nData);
                String key = null;
                if (obj != null && callback != null) {
                        key = callback.getKey(obj);
                }
                if (key != null) {
                        boolean isRunning = false;
                        if (!memoryCache.contains(key)) {
                                // Checking every slot and claiming this one happen under one lock,
                                // so two threads never decode the same key at the same time.
                                synchronized (loadingKeys) {
                                        String str;
                                        for (int i = 0; i < loadingKeys.size(); i++) {
                                                str = loadingKeys.get(i);
                                                if (key.equals(str)) {
                                                        isRunning = true;
                                                        break;
                                                }
                                        }
                                        if (!isRunning) {
                                                loadingKeys.set(nThread, key);
                                        }
                                }

                                if (!isRunning) {
                                        Bitmap bmp = decodeBitmap(key);
                                        synchronized (loadingKeys) {
                                                loadingKeys.set(nThread, LOADING);
                                        }
                                        if (bmp != null) {
                                                memoryCache.put(key, bmp);
                                                notifyViews(key);
                                        }
                                }
                        }
                }
        } catch (Exception e) {
                Logger.e(e.toString());
        }
    }
    
    /**
     * Body of one loader thread for slot index. Each pass walks rows forward from
     * firstVisibleIndex and then backward from the row before it. A scroll or a new run posted
     * meanwhile sets needsReload, which triggers another pass; at the end the slot is freed.
     */
    private void runLoader(int index) {
        boolean needRun = allowLoad;
        // Cleared before the first pass, so only changes made during this run cause a repeat.
        needsReload = false;
        while(needRun) {
           needRun = false;
           try {
            // Extra rows in each direction, e.g. visibleCount 10 and pageSize 3 give 10 * 2 / 2 =
            // 10.
            final int range = visibleCount * (pageSize - 1)/2; 
            
            // 正向加载
            for (int i = Math.max(0, firstVisibleIndex); i < Math.min(firstVisibleIndex + visibleCount + range, dataList.size()); i++) {
                //如果加载过程中用户反复切页则没必要加载
                if (allowLoad && viewWidth*viewHeight != 0) {
                        // Forward rows run from firstVisibleIndex up to one below
                        // firstVisibleIndex + visibleCount + range, capped at the list size; e.g.
                        // first 5, visible 10 and range 10 cover rows 5 to 24.
                        loadItem(index, i);
                }
                else {
                        break;
                }
            }
            
            if (!needRun) {
                //反向加载
                for (int i = Math.max(0, firstVisibleIndex - 1); i > Math.max(0, firstVisibleIndex - 1 - range); i--) {
                    if (allowLoad && viewWidth*viewHeight != 0) {
                            // Backward rows run from firstVisibleIndex - 1 down to, but not
                            // including, max(0, firstVisibleIndex - 1 - range); e.g. first 5 and
                            // range 10 cover rows 4 down to 1.
                            loadItem(index, i);
                    }
                    else {
                            break;
                    }
                }
            }
          }
          catch(Exception e) {
        	Logger.e(e.toString());
          }
          
          // A scroll or a new run posted during the pass asks for one more pass at the updated
          // position.
          if (needsReload) {
              needsReload = false;
              needRun = true;
          }        
        }
        
        synchronized (loadingKeys) {
            // Freeing the slot lets a later loadRunnable start a fresh thread in it.
            loadingKeys.set(index, null);
        }
    }
    
    /**
     * Does nothing without a callback. For each registered view whose tag wants the key, it posts
     * a Runnable to the view that checks the key again before displaying and calling
     * onImageLoaded, because the view may be rebound before the post runs. Null views and views
     * without an ImageLoadTag are dropped, and the index steps back so the element that shifts
     * into place is still visited.
     */
    private void notifyViews(String key) {
        if (callback != null) {
            synchronized (imageViews) {
                for (int i = 0; i < imageViews.size(); i++) {
                        final ImageView iv = imageViews.get(i);
                        if (iv == null) {
                            imageViews.remove(iv);
                            i--;
                            continue;
                        }
                        final ImageLoadTag tag = (ImageLoadTag)iv.getTag();
                        if (tag != null) {
                            if (tag.isSameKey(key)) {
                                Runnable rn = new Runnable() {
                                        @Override
                                        public void run() {
                                                if (tag.updateIfSameKey(iv, key)) {
                                                        callback.onImageLoaded(iv);
                                                }
                                        }
                                };
                                iv.post(rn);
                            }
                        }
                        else {
                            imageViews.remove(iv);
                            i--;
                        }
                }
            }
        }
    }
    
    /**
     * A miss schedules a loading run and returns null, so the view shows its placeholder until
     * notifyViews updates it.
     */
    protected Bitmap getBitmap(String key) {
        Bitmap bmp = null;
        if (key != null) {
            bmp = memoryCache.get(key);
            if (bmp == null) {
                scheduleLoading();
            }
        }
        return bmp;
    }
    
    /**
     * Keys starting with http in any letter case first try BitmapUtil.loadFromCache when
     * isCacheAvailable holds and cachePath is set. On a null result they go through loadFromUrl
     * and scaleBitmap with the view width and height, then saveToCache if that cache check passed.
     * Other keys go to decodeFile with the view size.
     */
    private Bitmap decodeBitmap(String path) {
        Bitmap bmp = null;
        if (path != null) {
            if (path.toLowerCase().startsWith("http")) {
                boolean canSave = false;
                if (BitmapUtil.isCacheAvailable() && cachePath != null) {
                    canSave = true;
                    bmp = BitmapUtil.loadFromCache(cachePath, path);
                }

                if (bmp == null) {
                    bmp = BitmapUtil.loadFromUrl(path);               
                    bmp = BitmapUtil.scaleBitmap(bmp, viewWidth, viewHeight);               
                    if (canSave) {
                            BitmapUtil.saveToCache(bmp, cachePath, path);
                    }
                }
            } else {
                bmp = BitmapUtil.decodeFile(path, viewWidth, viewHeight);
            }           
        }
        return bmp;
    }

    public void clearCache() {
        memoryCache.clear();
    }
    
    /**
     * Idle and touch-scroll states allow loading and a fling disallows it, so no new rows start
     * during a fling; every scroll event updates the first visible row.
     */
    private AbsListView.OnScrollListener buildScrollListener() {
            AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView,
                                    int state) {
                            if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                                            || state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                                    //idle or touch scroll
                                    ListImageLoader.this.setAllowLoad(true);
                            } else {
                                    //fling
                                    ListImageLoader.this.setAllowLoad(false);
                            }
                    }
                    @Override
                    public void onScroll(AbsListView view, int first,
                                    int visibleItemCount, int totalItemCount) {
                            ListImageLoader.this.updateFirstVisible(first);
                    }
            };
            
            return listener;
    }
    private void updateFirstVisible(int start) {
        // Steps back one row so the row just above the reported first one counts as first, e.g. a
        // report of 6 becomes 5; 0 stays 0.
        if (start > 0) {
            start--;
        }

        if (firstVisibleIndex != start) {
            needsReload = true;
        }

        firstVisibleIndex = start;
    }
    /**
     * 用于在容器OnResume()时调用
     */
    public void resume() {
        setAllowLoad(true);
    }
    
    /**
     * 用于在容器OnPause()时调用
     */
    public void pause() {
        setAllowLoad(false);
    }
    
    /**
     * 用于在容器销毁时调用，释放资源。
     */
    public void release() {
        synchronized (imageViews) {
                imageViews.clear();
        }
        setAllowLoad(false);
        clearCache();
    }
}
