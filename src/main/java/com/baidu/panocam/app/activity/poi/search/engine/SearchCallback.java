/*
 * Receives a search's places with the keyword they answer, or an error.
 */
package com.baidu.panocam.app.activity.poi.search.engine;

import com.baidu.panocam.app.activity.poi.model.PoiInfo;

import java.util.List;

public interface SearchCallback
{
	public void onResult(String keyword, List< PoiInfo > lst);
	
	public void onError();
}
