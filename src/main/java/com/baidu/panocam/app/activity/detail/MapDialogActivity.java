/*
 * Shows a place on a map in a dialog-style activity, taking latitude, longitude and a title from
 * the intent and handing them to a MapContainer. Tapping the outer container closes it. Opening
 * and closing both use the same pair of animations.
 */
package com.baidu.panocam.app.activity.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;

public class MapDialogActivity extends BaseActivity {
	
	private MapContainer mapContainer = null;
	
	public static void start(Activity context, double lat, double lng, String name) {
		Intent intent = new Intent(context, MapDialogActivity.class);
		intent.putExtra("lat", lat);
		intent.putExtra("lng", lng);
		intent.putExtra("name", name);
		
		context.startActivity(intent);
		context.overridePendingTransition(R.anim.map_dialog_in, R.anim.map_dialog_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_dialog);
		
		mapContainer = (MapContainer) findViewById(R.id.album_detail_map);
		
		findViewById(R.id.album_detail_map_parent).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final Intent intent = getIntent();
		if (intent != null) {
			// Missing coordinates default to 0, and a missing name passes null as the title.
			final double lat = intent.getDoubleExtra("lat", 0);
			final double lng = intent.getDoubleExtra("lng", 0);
			final String name = intent.getStringExtra("name");
			mapContainer.setTitle(name);
			mapContainer.showLocation(lat, lng);
		}
	}
	
	@Override
	protected void onPause() {
		
		// The map is paused before the superclass here. In onDestroy it is destroyed before the
		// superclass and the field is cleared, so later calls skip it.
		if (mapContainer != null) {
			mapContainer.pause();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (mapContainer != null) {
			mapContainer.resume();
		}

		super.onResume();
	}
	
	@Override
	protected void onDestroy() {

		if (mapContainer != null) {
			mapContainer.destroy();
			mapContainer = null;
		}

		super.onDestroy();
	}

	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.map_dialog_in, R.anim.map_dialog_out);
	}
}
