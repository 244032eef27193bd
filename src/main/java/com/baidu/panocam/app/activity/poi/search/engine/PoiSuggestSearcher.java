/*
 * Produces place suggestions near a location, using the same 300 ms keyword spacing and sequence
 * filtering as the city searcher. search stores the keyword, the location and a new sequence, and
 * the shared Runnable calls doSearch at once or after the rest of the gap. A non-empty keyword
 * goes to the map suggestion service, biased toward the location. An empty or null one asks PaiApi
 * for recommended places around that location. Replies reach SearchCallback only while their
 * sequence equals requestSeq, and destroy bumps the sequence before releasing the search object.
 */
package com.baidu.panocam.app.activity.poi.search.engine;

import android.os.Handler;

import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.middleframe.api.PaiApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiSuggestSearcher
{
	/**
	 * Bound to the constructing thread's looper, so delayed searches run there.
	 */
	private Handler handler = new Handler();
	
	private SuggestionSearch suggestionSearch;
	
	private long lastRequestTime = 0;
	
	/**
	 * One-element array used both as the lock and as the newest-request counter.
	 */
	private int[] requestSeq = new int[] { 0 };
	
	private String pendingKeyword = null;
	
	private PoiInfo.LatLng2 pendingLocation = null;
	
	private int pendingSeq = 0;
	
	private SearchCallback callback = null;
	
	/**
	 * Fields are read at run time, so a delayed run searches the latest keyword and location with
	 * the latest sequence.
	 */
	private Runnable searchRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			doSearch(pendingKeyword, pendingLocation, pendingSeq);
		}
		
	};
	
	public PoiSuggestSearcher()
	{
		suggestionSearch = SuggestionSearch.newInstance();
	}
	
	// 设置检索结果回调
	public void setCallback(SearchCallback callback)
	{
		this.callback = callback;
	}
	
	// 设置要搜索的关键字
	public void search(String name, PoiInfo.LatLng2 location)
	{
		pendingKeyword = name;
		
		pendingLocation = location;
		
		synchronized(requestSeq)
		{
			// A new sequence invalidates replies still pending for earlier input.
			pendingSeq = ++requestSeq[0];
		}
		
		if(callback != null)
		{
			long nowTime = System.currentTimeMillis();
			if(lastRequestTime == 0)
			{
				lastRequestTime = nowTime;
				searchRunnable.run();
			}
			else
			{
				long spaceTime = Math.abs(nowTime - lastRequestTime);
				if(spaceTime > 300)
				{
					handler.removeCallbacks(searchRunnable);
					searchRunnable.run();
				}
				else
				{
					// Example: 120 ms since the last dispatch posts the search 180 ms out; more
					// typing inside that window replaces the post instead of adding another.
					long time = 300 - spaceTime;
					handler.removeCallbacks(searchRunnable);
					handler.postDelayed(searchRunnable, time);
				}
			}
		}
	}
	
	public void destroy()
	{
		synchronized(requestSeq)
		{
			// Any queued run or late reply now fails its sequence check.
			++requestSeq[0];
		}
		suggestionSearch.destroy();
		
		PaiApi.getInstance().cancelLocationRequest();
	}
	
	private void doSearch(final String name, final PoiInfo.LatLng2 location, final int sequence)
	{
		// Superseded or cancelled runs stop here.
		if(sequence != requestSeq[0])
		{
			return;
		}
		
		// 发起检索
		boolean hasRun = false;
		if(callback != null)
		{
			lastRequestTime = System.currentTimeMillis();
			
			// An empty keyword switches to the recommendation lookup, which needs a location.
			if((name != null) && !name.isEmpty())
			{
				hasRun = searchBySuggestion(name, location, sequence);
			}
			else
			{
				hasRun = searchByPoiService(name, location, sequence);
			}
		}
		
		// A refused request, or an empty keyword without a location, is reported here without a
		// sequence check.
		if(!hasRun)
		{
			callback.onError();
		}
	}
	
	private boolean searchBySuggestion(final String name, final PoiInfo.LatLng2 location, final int sequence)
	{
		OnGetSuggestionResultListener listener = new OnGetSuggestionResultListener()
		{
			@Override
			public void onGetSuggestionResult(SuggestionResult suggestionResult)
			{
				final int MAX_RESULT_AMOUNT = 20;
				
				List< PoiInfo > lstData = new ArrayList< PoiInfo >();
				if(suggestionResult != null)
				{
					List< SuggestionResult.SuggestionInfo > lst = suggestionResult.getAllSuggestions();
					if(lst != null)
					{
						for(SuggestionResult.SuggestionInfo info : lst)
						{
							// Entries lacking key, point or city are skipped and at most 20 are
							// kept; unlike the city searcher, the city is not stored on the entry.
							if(info != null && info.key != null && info.pt != null && info.city != null)
							{
								PoiInfo model = new PoiInfo();
								
								model.setName(info.key);
								model.setAddress(info.city + info.district);
								model.setLat(info.pt.latitude);
								model.setLng(info.pt.longitude);
								
								lstData.add(model);
							}
							else
							{
								continue;
							}
							
							if(lstData.size() >= MAX_RESULT_AMOUNT)
							{
								break;
							}
						}
						
					}
				}
				
				// A null result or a null list is delivered as an empty list, never as an error.
				synchronized(requestSeq)
				{
					if(sequence == requestSeq[0])
					{
						callback.onResult(name, lstData);
					}
				}
			}
		};
		suggestionSearch.setOnGetSuggestionResultListener(listener);
		
		SuggestionSearchOption op = new SuggestionSearchOption().keyword(name).city("全国");
		// The location only biases suggestions; the city option stays at its fixed default.
		if(location != null)
		{
			LatLng latLng = new LatLng(location.getLat(), location.getLng());
			op.location(latLng);
		}
		
		boolean hasRun = false;
		try
		{
			hasRun = suggestionSearch.requestSuggestion(op);
		}
		catch(Exception e)
		{
			Logger.e(e.toString());
		}
		return hasRun;
	}
	
	private boolean searchByPoiService(final String name, final PoiInfo.LatLng2 location, final int sequence)
	{
		boolean hasRun = false;
		
		// Without a location no request is made, and false goes back to doSearch, which reports
		// the error.
		if(location != null)
		{
			ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>()
			{
				@Override
				public void onError(String errMsg)
				{
					synchronized(requestSeq)
					{
						if(sequence == requestSeq[0])
						{
							callback.onError();
						}
					}
				}
				
				@Override
				public void onResponse(JSONObject response)
				{
					List< PoiInfo > lstData = new ArrayList< PoiInfo >();
					
					final int MAX_RESULT_AMOUNT = 20;
					
					// A JSONException on any entry ends the loop, but the entries gathered before
					// it are still delivered below.
					try
					{
						JSONObject objResult = response.getJSONObject("result");
						JSONArray aryObj = objResult.getJSONArray("pois");
						for(int i = 0; i < aryObj.length(); ++i)
						{
							// Each array element is read as a string and parsed again as its own
							// JSON object.
							String body = aryObj.getString(i);
							JSONObject obj = new JSONObject(body);
							
							String name = obj.getString("name");
							String address = obj.getString("addr");
							
							JSONObject objLocation = obj.getJSONObject("point");
							// The point stores latitude in y and longitude in x.
							double lat = objLocation.getDouble("y");
							double lng = objLocation.getDouble("x");
							
							PoiInfo model = new PoiInfo();
							
							model.setName(name);
							model.setAddress(address);
							model.setLat(lat);
							model.setLng(lng);
							
							lstData.add(model);
							
							if(lstData.size() >= MAX_RESULT_AMOUNT)
							{
								break;
							}
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					
					synchronized(requestSeq)
					{
						if(sequence == requestSeq[0])
						{
							// Here name is the searched keyword, because the loop's local name is
							// out of scope.
							callback.onResult(name, lstData);
						}
					}
				}
				
			};
			
			// The return value only says whether the request was issued; the answer arrives later
			// in the listener.
			hasRun = PaiApi.getInstance().getRecommendInfo(location.getLat(), location.getLng(), listener);
		}
		
		return hasRun;
	}
}
