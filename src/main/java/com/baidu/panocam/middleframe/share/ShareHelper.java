/*
 * Reports photo and share actions as statistics through PaiApi and keeps a per-action count of
 * failed reports in PreferenceUtil, so retryFailed can send them again later. share sends every
 * photo_view_share_* action under the common event name photo_view_share, with the channel as a
 * separate argument. Any other action is passed through with an empty channel. retryFailed walks
 * ACTIONS and calls share in retry mode, using the stored count as the value.
 */
package com.baidu.panocam.middleframe.share;

import com.baidu.request.ResponseListener;
import com.baidu.common.util.PreferenceUtil;
import com.baidu.panocam.middleframe.api.PaiApi;

public class ShareHelper {
	/**
	 * These are the only actions retryFailed checks; a pending count stored under any other name
	 * is not retried here.
	 */
	static String[] ACTIONS = {"take_photo_view_undo", "take_photo_view_compound", "take_photo",
		"photo_view_delete", "take_photo_view_exit", "photo_view_share_weixin", 
		"photo_view_share_pengyouquan", "photo_view_share_weibo",
		"photo_view_share_qzone", "photo_view_share_renren"
		};
	
    /**
     * value is the number of events to report, and func is also the preference key under which
     * failures are counted.
     */
    public static void share(final String func, final int value, final boolean isReUpload){
        boolean result = false;
        
        // A successful retry removes the events it reported from the pending count; a successful
        // first attempt leaves it alone. An error adds one only on a first attempt, so a
        // failed retry leaves the count unchanged.
        ResponseListener<String> l =  new ResponseListener<String>(){
                   @Override
                   public void onResponse(String response) {
                       if(isReUpload){
                           int count = PreferenceUtil.getCount(func);
                           PreferenceUtil.setCount(func, count - value);}
                   }
                   @Override
                   public void onError(String error) {
                       if(!isReUpload){
                           int count = PreferenceUtil.getCount(func);
                           PreferenceUtil.setCount(func,count+1);}
                       }
        };
        
		if ("photo_view_share_weixin".equals(func)){
			result = PaiApi.getInstance().reportStatistic("photo_view_share", value, "weixin", l);
		} else if("photo_view_share_pengyouquan".equals(func)){
			result = PaiApi.getInstance().reportStatistic("photo_view_share", value, "pengyouquan", l);
		} else if("photo_view_share_weibo".equals(func)){
			result = PaiApi.getInstance().reportStatistic("photo_view_share", value, "weibo", l);
		} else if ("photo_view_share_qzone".equals(func)){
			result = PaiApi.getInstance().reportStatistic("photo_view_share", value, "qzone", l);
		} else if ("photo_view_share_renren".equals(func)){
			result = PaiApi.getInstance().reportStatistic("photo_view_share", value, "renren", l);
		} else {
			result = PaiApi.getInstance().reportStatistic(func, value, "", l);
		}
		
		// When reportStatistic returns false on a first attempt, the failure is counted at once,
		// so a count of 2 becomes 3. A retry that returns false leaves the count as it was.
		if(!result && !isReUpload){
	         int count = PreferenceUtil.getCount(func);
	         PreferenceUtil.setCount(func,count+1);
		}
		
	}
	
	/**
	 * Each action with a count above zero is resent with that count as its value. If the retry
	 * succeeds, onResponse subtracts the same value, so a count of 3 resent as 3 drops to 0, while
	 * failures added in the meantime remain.
	 */
	public static void retryFailed(){
	    for(int i = 0; i < ACTIONS.length; i ++){
	        int count = PreferenceUtil.getCount(ACTIONS[i]);
            if(count > 0){
                share(ACTIONS[i], count, true);
            }
	    }
	}
}
