/*
 * Lays out a title line above a map and places a single marker at a given coordinate. The two
 * child views are looked up once inflation finishes. If setTitle or showLocation runs before then,
 * it reposts itself every 500 ms until those children exist. The hosting activity must forward
 * resume, pause and destroy so the map view follows its lifecycle.
 */
package com.baidu.panocam.app.activity.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.panocam.R;

public class MapContainer extends RelativeLayout {

	private TextView titleView = null;
	
	private MapView mapView = null;
	
	public MapContainer(Context context) {
		super(context);
	}

	public MapContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapContainer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Forces the height to the width plus the title height, so the map area is square; e.g.
		// w=1080 and a 120-pixel title give 1200. Only a mismatch triggers a relayout, which stops
		// the size change from repeating. The parent must supply RelativeLayout params or the cast
		// fails.
		final int height = (int) (w + getResources().getDimension(R.dimen.album_detail_map_tv_height));
		if (h != height) {
			LayoutParams lp = (LayoutParams) getLayoutParams();
			lp.width = w;
			lp.height = height;
			
			setLayoutParams(lp);
		}
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		titleView = (TextView) findViewById(R.id.album_detail_map_tv);
		
		mapView = (MapView) findViewById(R.id.album_detail_map_view);
		
	}

	
	public void setTitle(final String name) {
		if (titleView != null) {
			titleView.setText(name);
		} else {
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setTitle(name);
				}
			}, 500);
		}
	}
	
	public void showLocation(final double lat, final double lng) {
		if (mapView != null) {
			BaiduMap map = mapView.getMap();
			// Clearing the overlays first leaves only the new marker on the map.
			map.clear();
			final LatLng latLng = new LatLng(lat, lng);
			MarkerOptions op = new MarkerOptions();  
	        op.position(latLng);
	        op.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marka));  
	        map.addOverlay(op);
	        
	        MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(latLng);
	        map.setMapStatus(update);
	        
	        mapView.showScaleControl(false);
	        mapView.showZoomControls(false);
	        mapView.removeViewAt(1);
	        
	        // Built from the current status, which is already centred on the point, so only the
	        // zoom changes; it animates to level 10 over 700 ms.
	        MapStatus ms = new MapStatus.Builder(map.getMapStatus()).zoom(10).build();
	        update = MapStatusUpdateFactory.newMapStatus(ms);
	        map.animateMapStatus(update, 700);
		} else {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					showLocation(lat, lng);
				}
			}, 500);
		}
	}
	
	public void resume() {
		if (mapView != null) {
			mapView.onResume();
		}
	}
	
	public void pause() {
		if (mapView != null) {
			mapView.onPause();
		}
	}
	
	public void destroy() {
		if (mapView != null) {
			mapView.onDestroy();;
		}
	}
}
