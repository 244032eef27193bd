/*
 * Connects the city search screen's views to a CitySuggestSearcher and a CityPoiAdapter. bind
 * hands the same CityPoi to both, so a row tap or setCityName changes the city the searcher uses.
 * Each edit of the text field calls search, and results are posted back to the adapter through a
 * Handler. The top bar's back and title views route to onClick, which closes the screen or opens
 * city selection.
 */
package com.baidu.panocam.app.activity.poi.search.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.common.util.NetworkUtil;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.city.ChooseCityActivity;
import com.baidu.panocam.app.activity.poi.model.CityPoi;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.activity.poi.search.engine.CitySuggestSearcher;
import com.baidu.panocam.app.activity.poi.search.engine.SearchCallback;

import java.util.List;

public class PoiSearchController implements View.OnClickListener
{
	private CitySuggestSearcher suggestController = new CitySuggestSearcher();
	
	public void bind(final Activity activity, CityPoi info)
	{
		// Returns before wiring anything if either argument is null.
		if((activity == null) || (info == null))
		{
			return;
		}
		
		suggestController.setCityPoi(info);
		
		// 初始化筛选列表
		final ListView lv = (ListView)activity.findViewById(R.id.search_lv);
		final CityPoiAdapter adapter = new CityPoiAdapter();
		activity.findViewById(R.id.loading_container);
		lv.setAdapter(adapter);
		
		adapter.setCurrentCity(info);
		
		// Created in bind, so onResult hands lists to the adapter on bind's thread even when the
		// history lookup delivers them from a worker thread.
		final Handler handler = new Handler();
		SearchCallback callback = new SearchCallback()
		{
			@Override
			public void onResult(final String keyword, final List< PoiInfo > lst)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						adapter.updateData(keyword, lst);
					}
				});
			}
			
			@Override
			public void onError()
			{
				// An error is shown only when the network is down; other failures leave the list
				// as it was.
				boolean result = NetworkUtil.isNetworkAvailable(activity);
				if(!result)
				{
					// 网络不可用时提示用户
					ToastUtil.showToast(activity, "当前网络不可用，请检查您的网络设置", false);
				}
			}
		};
		suggestController.setCallback(callback);
		
		// 关键字输入框
		final EditText editText = (EditText)activity.findViewById(R.id.search_et);
		
		// 清空关键字的按钮
		final View btnClear = activity.findViewById(R.id.poi_search_clear);
		btnClear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editText.setText(null);
			}
		});
		
		TextWatcher textWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int after)
			{
				// Do nothing
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String name = null;
				if(s != null)
				{
					name = s.toString();
					if(name.isEmpty())
					{
						btnClear.setVisibility(View.INVISIBLE);
					}
					else
					{
						btnClear.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					btnClear.setVisibility(View.INVISIBLE);
				}
				
				// Every change, including clearing the field, triggers a search; an empty field
				// brings back history.
				suggestController.search(name);
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Do nothing
			}
		};
		editText.addTextChangedListener(textWatcher);
		
		String keyword = null;
		// The watcher added above also fires on this setText, so search runs twice; the second
		// call falls inside the 300 ms gap and is posted with a delay.
		editText.setText(keyword);
		suggestController.search(keyword);
		// The list starts empty until the first result is posted.
		adapter.updateData(keyword, null);
		if(keyword != null)
		{
			editText.setSelection(keyword.length());
		}
		
		// Both views share this object as listener and are told apart by id in onClick.
		activity.findViewById(R.id.topbar_back).setOnClickListener(this);
		activity.findViewById(R.id.topbar_title).setOnClickListener(this);
	}
	
	public void destroy()
	{
		suggestController.destroy();
	}
	
	public void setCityName(String cityName)
	{
		suggestController.setCityName(cityName);
	}
	
	@Override
	public void onClick(View v)
	{
		if(v == null)
		{
			return;
		}
		
		Context context = v.getContext();
		if(context == null)
		{
			return;
		}
		
		// The clicked view's context is expected to be an Activity.
		Activity activity = (Activity)context;
		int id = v.getId();
		switch(id)
		{
			case R.id.topbar_back:
				activity.finish();
				break;
			case R.id.topbar_title:
				// City selection opens with the searcher's current city name, which is null if no
				// CityPoi was set.
				ChooseCityActivity.start(activity, suggestController.getCityName());
				break;
			default:
				break;
		}
	}
}
