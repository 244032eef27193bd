/*
 * Lists city search rows and turns a tap into the activity's result. updateData replaces the rows
 * under a lock on poiList. For an empty keyword it frames the history with a Locate row on top
 * and, when history exists, a Clear row at the bottom. getView picks each row's layout from its
 * DataType. A normal entry copies its position, name and city into the shared CityPoi and returns
 * it; Locate returns the CityPoi with its name cleared; Clear empties both the list and the stored
 * history.
 */
package com.baidu.panocam.app.activity.poi.search.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.poi.model.CityPoi;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.view.ColorTextView;
import com.baidu.panocam.middleframe.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class CityPoiAdapter extends BaseAdapter
{
	/**
	 * Caches the row's child views in the row tag so recycled rows skip findViewById.
	 */
	public class CityViewHolder
	{
		ColorTextView nameView = null;
		
		TextView addressView = null;
		
		View locationIcon = null;
		
		View historyIcon = null;
		
		View dataContainer = null;
		
		View locateContainer = null;
		
		View clearContainer = null;
	}
	
	/**
	 * Colour for the part of a name that matches the keyword.
	 */
	private static final int highlightColor = Color.rgb(63, 143, 254);
	
	private List< PoiInfo > poiList = new ArrayList< PoiInfo >();
	
	/**
	 * Shared CityPoi that row taps modify and return; every row stays hidden until it is set.
	 */
	private CityPoi currentCity = null;
	
	/**
	 * Keyword of the last update, used to highlight names.
	 */
	private String keyword = null;
	
	public void setCurrentCity(CityPoi info)
	{
		currentCity = info;
	}
	
	@Override
	public int getCount()
	{
		synchronized(poiList)
		{
			return poiList.size();
		}
	}
	
	@Override
	public Object getItem(int arg0)
	{
		// Rows are read through getPoi, so getItem and getItemId return fixed values.
		return null;
	}
	
	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	/**
	 * Returns null for a position outside the list instead of throwing; getView turns that into a
	 * hidden row.
	 */
	private PoiInfo getPoi(int position)
	{
		PoiInfo model = null;
		synchronized(poiList)
		{
			try
			{
				model = poiList.get(position);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return model;
		}
	}
	
	@Override
	public View getView(int position, View rowView, ViewGroup parent)
	{
		final Context context = parent.getContext();
		CityViewHolder holder;
		if(rowView == null)
		{
			rowView = LayoutInflater.from(context).inflate(R.layout.search_task_poi_lv_item, null);
			
			holder = new CityViewHolder();
			holder.nameView = (ColorTextView)rowView.findViewById(R.id.search_lv_item_name);
			holder.addressView = (TextView)rowView.findViewById(R.id.search_lv_item_address);
			holder.locationIcon = rowView.findViewById(R.id.poi_search_lv_item_location);
			holder.historyIcon = rowView.findViewById(R.id.poi_search_lv_item_histroy);
			
			holder.dataContainer = rowView.findViewById(R.id.search_task_poi_data_container);
			holder.clearContainer = rowView.findViewById(R.id.search_task_poi_clear_container);
			holder.locateContainer = rowView.findViewById(R.id.search_task_poi_locate_container);
			
			rowView.setTag(holder);
		}
		else
		{
			holder = (CityViewHolder)rowView.getTag();
		}
		
		final PoiInfo model = getPoi(position);
		// A missing entry or an unset city hides the row and drops any click listener left on a
		// recycled view.
		if((model == null) || (currentCity == null))
		{
			rowView.setVisibility(View.GONE);
			rowView.setOnClickListener(null);
		}
		else
		{
			rowView.setVisibility(View.VISIBLE);
			
			PoiInfo.DataType dataType = model.getDataType();
			if(dataType == PoiInfo.DataType.Normal)
			{
				holder.dataContainer.setVisibility(View.VISIBLE);
				holder.clearContainer.setVisibility(View.GONE);
				holder.locateContainer.setVisibility(View.GONE);
				
				String name = model.getName();
				String address = model.getAddress();
				
				String keyWords = keyword;
				holder.nameView.setHighlightText(name, keyWords, highlightColor);
				holder.addressView.setText(address);
				
				// Tip-shown entries show the history icon in place of the location icon.
				if(model.isTipShown())
				{
					holder.locationIcon.setVisibility(View.GONE);
					holder.historyIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.locationIcon.setVisibility(View.VISIBLE);
					holder.historyIcon.setVisibility(View.GONE);
				}
				
				View.OnClickListener listener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(v != null)
						{
							// The row's context is cast to an Activity, so the list must be shown
							// inside an Activity.
							Activity activity = (Activity)context;
							
							Intent it = new Intent();
							// The chosen entry's coordinates, name and city overwrite the shared
							// CityPoi before it is returned under KEY_CITY_POI.
							currentCity.setLocation(model.getLng(), model.getLat());
							currentCity.setName(model.getName());
							currentCity.setCity(model.getCity());
							
							it.putExtra("KEY_CITY_POI", currentCity);
							activity.setResult(Activity.RESULT_OK, it);
							activity.finish();
							
							// The tapped entry is saved to search history on a new thread after
							// the result is set.
							Thread t = new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									DatabaseManager.getInstance().saveSearchPoi(model);
								}
							});
							t.start();
						}
					}
				};
				rowView.setOnClickListener(listener);
			}
			else if(dataType == PoiInfo.DataType.Locate)
			{
				holder.dataContainer.setVisibility(View.GONE);
				holder.clearContainer.setVisibility(View.GONE);
				holder.locateContainer.setVisibility(View.VISIBLE);
				
				View.OnClickListener listener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Activity activity = (Activity)context;
						
						Intent it = new Intent();
						// A null name marks the result as the current location rather than a named
						// place.
						currentCity.setName(null);
						
						it.putExtra("KEY_CITY_POI", currentCity);
						activity.setResult(Activity.RESULT_OK, it);
						activity.finish();
					}
				};
				rowView.setOnClickListener(listener);
			}
			else if(dataType == PoiInfo.DataType.Clear)
			{
				holder.dataContainer.setVisibility(View.GONE);
				holder.clearContainer.setVisibility(View.VISIBLE);
				holder.locateContainer.setVisibility(View.GONE);
				
				View.OnClickListener listener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						List< PoiInfo > lst = new ArrayList< PoiInfo >();
						// An empty list with no keyword leaves only the Locate row; stored history
						// is then cleared on a new thread.
						CityPoiAdapter.this.updateData(null, lst);
						
						Thread t = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								DatabaseManager.getInstance().clearPoiHistory();
							}
						});
						t.start();
					}
				};
				rowView.setOnClickListener(listener);
			}
		}
		
		return rowView;
	}
	
	/**
	 * Rows are added to lstTmp itself, so the caller's list changes. Example: an empty keyword
	 * with three history entries gives Locate, the three entries, then Clear; empty history gives
	 * Locate alone; a null list gives no rows.
	 */
	public void updateData(String key, List< PoiInfo > lstTmp)
	{
		synchronized(poiList)
		{
			keyword = key;
			
			poiList.clear();
			
			if(lstTmp != null)
			{
				if((key == null) || key.isEmpty())
				{
					// 添加"清空历史记录"的按钮
					if(lstTmp.size() > 0)
					{
						PoiInfo info = new PoiInfo();
						info.setDataType(PoiInfo.DataType.Clear);
						lstTmp.add(info);
					}
					
					// 添加"当前位置"的按钮
					PoiInfo infoLocate = new PoiInfo();
					infoLocate.setDataType(PoiInfo.DataType.Locate);
					lstTmp.add(0, infoLocate);
				}
				
				poiList.addAll(lstTmp);
			}
		}
		
		// Called after the lock is released, once the list is complete.
		notifyDataSetChanged();
	}
}
