/*
 * Lists place search rows and returns the tapped one as the activity's result. updateData copies
 * the given entries and then makes sure the current place appears. A matching entry is marked
 * tip-shown; otherwise a marked copy of the current place is added. getView highlights the keyword
 * in each name, shows the history and choice icons on the marked row, and on tap returns the entry
 * under PoiInfo.EXTRA_KEY carrying the current place's id.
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
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.view.ColorTextView;

import java.util.ArrayList;
import java.util.List;

public class PoiAdapter extends BaseAdapter
{
	/**
	 * Caches the row's child views in the row tag for recycled rows.
	 */
	public class PoiViewHolder
	{
		ColorTextView nameView = null;
		
		TextView addressView = null;
		
		View locationIcon = null;
		
		View historyIcon = null;
		
		View choiceIcon = null;
	}
	
	private static final int highlightColor = Color.rgb(63, 143, 254);
	
	private List< PoiInfo > poiList = new ArrayList< PoiInfo >();
	
	/**
	 * Place whose id is stamped onto any tapped row, so it must be set before a tap.
	 */
	private PoiInfo currentPoi = null;
	
	private String keyword = null;
	
	public void setCurrentPoi(PoiInfo info)
	{
		currentPoi = info;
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
		return null;
	}
	
	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	/**
	 * Returns null for a position outside the list, which getView shows as a hidden row.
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
		PoiViewHolder holder;
		if(rowView == null)
		{
			Context context = parent.getContext();
			rowView = LayoutInflater.from(context).inflate(R.layout.search_lv_item, null);
			
			holder = new PoiViewHolder();
			holder.nameView = (ColorTextView)rowView.findViewById(R.id.search_lv_item_name);
			holder.addressView = (TextView)rowView.findViewById(R.id.search_lv_item_address);
			holder.locationIcon = rowView.findViewById(R.id.poi_search_lv_item_location);
			holder.historyIcon = rowView.findViewById(R.id.poi_search_lv_item_histroy);
			holder.choiceIcon = rowView.findViewById(R.id.poi_search_choice_iv);
			
			rowView.setTag(holder);
		}
		else
		{
			holder = (PoiViewHolder)rowView.getTag();
		}
		
		final PoiInfo model = getPoi(position);
		if(model == null)
		{
			// A missing entry hides the row and clears any listener a recycled view carried.
			rowView.setVisibility(View.GONE);
			rowView.setOnClickListener(null);
		}
		else
		{
			rowView.setVisibility(View.VISIBLE);
			
			String name = model.getName();
			String address = model.getAddress();
			
			String keyWords = keyword;
			holder.nameView.setHighlightText(name, keyWords, highlightColor);
			holder.addressView.setText(address);
			
			// The marked row shows history and choice icons instead of the location icon.
			if(model.isTipShown())
			{
				holder.locationIcon.setVisibility(View.GONE);
				holder.historyIcon.setVisibility(View.VISIBLE);
				holder.choiceIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.locationIcon.setVisibility(View.VISIBLE);
				holder.historyIcon.setVisibility(View.GONE);
				holder.choiceIcon.setVisibility(View.GONE);
			}
			
			View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(v != null)
					{
						Context context = v.getContext();
						Activity activity = (Activity)context;
						
						Intent it = new Intent();
						// Whichever row is chosen, the returned entry carries the current place's
						// id.
						model.setId(currentPoi.getId());
						it.putExtra(PoiInfo.EXTRA_KEY, model);
						activity.setResult(Activity.RESULT_OK, it);
						activity.finish();
					}
				}
			};
			rowView.setOnClickListener(listener);
		}
		
		return rowView;
	}
	
	public void updateData(String key, List< PoiInfo > lstTmp)
	{
		synchronized(poiList)
		{
			keyword = key;
			
			poiList.clear();
			
			if(lstTmp != null)
			{
				poiList.addAll(lstTmp);
			}
			
			// A current place is matched or added only if it has a location and a non-empty title.
			if((currentPoi != null) && (currentPoi.getLocation() != null)
					&& !currentPoi.getTitle().isEmpty())
			{
				PoiInfo tmp = currentPoi.copy();
				for(int i = 0; i < poiList.size(); i++)
				{
					PoiInfo data = poiList.get(i);
					// The first match is marked and the copy is dropped; the mark is set on the
					// caller's object.
					boolean bSamePlace = tmp.isSamePlace(data);
					if(bSamePlace)
					{
						data.setTipShown(true);
						tmp = null;
						break;
					}
				}
				
				if(tmp != null)
				{
					tmp.setTipShown(true);
					// Example: with keyword "cafe" and no match, the copy goes last; with an empty
					// keyword it goes first, above the history.
					if((key != null) && !key.isEmpty())
					{
						poiList.add(tmp);
					}
					else
					{
						poiList.add(0, tmp);
					}
				}
			}
		}
		
		notifyDataSetChanged();
	}
}
