/*
 * Turns typed text into city-scoped place suggestions and hands them to a SearchCallback. search
 * records the newest keyword and a fresh sequence number, then runs doSearch at once or after a
 * delay, so dispatches are at least 300 ms apart. doSearch sends a non-empty keyword to the map
 * suggestion service and an empty or null one to the recent-history table. Each result path
 * compares its captured sequence with requestSeq under a lock and reports only on a match, so
 * older answers are dropped and destroy silences everything in flight.
 */
package com.baidu.panocam.app.activity.poi.search.engine;

import android.os.Handler;

import com.baidu.util.Logger;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.baidu.panocam.app.activity.poi.model.CityPoi;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class CitySuggestSearcher
{
	/**
	 * Bound to the looper of the thread that constructs the searcher, so delayed searches run on
	 * that thread.
	 */
	private Handler handler = new Handler();
	
	private SuggestionSearch suggestionSearch;
	
	/**
	 * Time of the last dispatched request; zero means none yet, which makes the first search run
	 * immediately.
	 */
	private long lastRequestTime = 0;
	
	/**
	 * Kept in a one-element array so the same object serves as the lock and as the counter that
	 * marks the newest request.
	 */
	private int[] requestSeq = new int[] { 0 };
	
	private String pendingKeyword = null;
	
	private CityPoi city = null;
	
	private int pendingSeq = 0;
	
	private SearchCallback callback = null;
	
	/**
	 * Reads the pending fields when it runs, not when it is posted, so a delayed run always uses
	 * the newest keyword and the newest sequence.
	 */
	private Runnable searchRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			doSearch(pendingKeyword, city, pendingSeq);
		}
		
	};
	
	public CitySuggestSearcher()
	{
		suggestionSearch = SuggestionSearch.newInstance();
	}
	
	public void setCityPoi(CityPoi cityPoi)
	{
		city = cityPoi;
	}
	
	public void setCallback(SearchCallback callback)
	{
		this.callback = callback;
	}
	
	public void search(String name)
	{
		pendingKeyword = name;
		
		synchronized(requestSeq)
		{
			// Incremented before any dispatch, so a reply still pending for an earlier keyword no
			// longer matches.
			pendingSeq = ++requestSeq[0];
		}
		
		// Without a callback nothing is scheduled, though the sequence still advances.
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
					// Any delayed run is cancelled first so the same keyword is not searched
					// twice.
					handler.removeCallbacks(searchRunnable);
					searchRunnable.run();
				}
				else
				{
					// Example: last dispatch at 1000 ms and a call at 1100 ms give 100 ms elapsed,
					// so the search is posted 200 ms out; a further call at 1200 ms replaces it
					// with a 100 ms delay, and both land near 1300 ms with the latest text.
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
			// Bumping the sequence makes any queued run and any late reply fail its check.
			++requestSeq[0];
		}
		suggestionSearch.destroy();
		
		PaiApi.getInstance().cancelLocationRequest();
	}
	
	private void doSearch(final String name, final CityPoi city, final int sequence)
	{
		// A run whose sequence is no longer current was superseded by newer typing or cancelled by
		// destroy.
		if(sequence != requestSeq[0])
		{
			return;
		}
		
		// 发起检索
		boolean hasRun = false;
		if(callback != null)
		{
			// Stamped at dispatch time; search measures its 300 ms spacing from this value.
			lastRequestTime = System.currentTimeMillis();
			
			if((name != null) && !name.isEmpty())
			{
				// A refused or failed request is reported inside searchBySuggestion.
				searchBySuggestion(name, city, sequence);
				hasRun = true;
			}
			else
			{
				// History is read from the database on a new thread, so onResult can arrive off
				// the calling thread; the keyword passed back is null or empty.
				Thread t = new Thread(new Runnable()
				{
					
					@Override
					public void run()
					{
						List< PoiInfo > lstData = DatabaseManager.getInstance().loadRecentPoiHistory();
						
						synchronized(requestSeq)
						{
							if(sequence == requestSeq[0])
							{
								callback.onResult(name, lstData);
							}
						}
					}
				});
				t.start();
				hasRun = true;
			}
		}
		
		if(!hasRun)
		{
			callback.onError();
		}
	}
	
	/**
	 * Each request installs a listener bound to its own sequence, so only the newest request
	 * reaches the callback.
	 */
	private boolean searchBySuggestion(final String name, final CityPoi city, final int sequence)
	{
		OnGetSuggestionResultListener listener = new OnGetSuggestionResultListener()
		{
			@Override
			public void onGetSuggestionResult(SuggestionResult suggestionResult)
			{
				final int MAX_RESULT_AMOUNT = 20;
				
				boolean isSuccess = false;
				List< PoiInfo > lstData = new ArrayList< PoiInfo >();
				if(suggestionResult != null)
				{
					List< SuggestionResult.SuggestionInfo > lst = suggestionResult.getAllSuggestions();
					if(lst != null)
					{
						for(SuggestionResult.SuggestionInfo info : lst)
						{
							// Entries lacking key, point or city are skipped and at most 20 are
							// kept; the address is the city name followed by the district.
							if(info != null && info.key != null && info.pt != null && info.city != null)
							{
								PoiInfo model = new PoiInfo();
								
								model.setName(info.key);
								model.setAddress(info.city + info.district);
								model.setLat(info.pt.latitude);
								model.setLng(info.pt.longitude);
								
								model.setCity(info.city);
								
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
						
						// A present suggestion list counts as success even if every entry was
						// filtered out, which yields an empty onResult.
						isSuccess = true;
						
						synchronized(requestSeq)
						{
							if(sequence == requestSeq[0])
							{
								callback.onResult(name, lstData);
							}
						}
					}
				}
				
				// A null result or a null suggestion list is reported as an error.
				if(!isSuccess)
				{
					synchronized(requestSeq)
					{
						if(sequence == requestSeq[0])
						{
							callback.onError();
						}
					}
				}
			}
		};
		suggestionSearch.setOnGetSuggestionResultListener(listener);
		
		// The city option starts from a fixed default string and is replaced by the chosen city's
		// name when a CityPoi is set.
		SuggestionSearchOption op = new SuggestionSearchOption().keyword(name).city("全国");
		if(city != null)
		{
			op.city(city.getCity());
		}
		
		boolean hasRun = false;
		try
		{
			hasRun = suggestionSearch.requestSuggestion(op);
		}
		catch(Exception e)
		{
			// An exception from the request is logged and treated like a refused request.
			Logger.e(e.toString());
		}
		
		if(!hasRun)
		{
			synchronized(requestSeq)
			{
				if(sequence == requestSeq[0])
				{
					callback.onError();
				}
			}
		}
		
		return hasRun;
	}
	
	/**
	 * Renames the shared CityPoi in place; a null or empty name, or no CityPoi, is ignored.
	 */
	public void setCityName(String cityName)
	{
		if((city != null) && (cityName != null) && !cityName.isEmpty())
		{
			city.setCity(cityName);
		}
	}
	
	public String getCityName()
	{
		String city = null;
		if(this.city != null)
		{
			city = this.city.getCity();
		}
		return city;
	}
}
