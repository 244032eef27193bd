/*
 * Shows one location on a Baidu map. A caller packs latitude, longitude, name and address into an
 * Intent with putLocationExtras, and onCreate reads those same keys back. It places a marker at
 * the point, centers and zooms onto it, and fills the name and address labels, while the
 * activity's pause, resume and destroy are forwarded to the MapView.
 */
package com.baidu.panocam.app.activity.task.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
import com.baidu.panocam.app.activity.BaseActivity;

public class MapActivity extends BaseActivity
{
    private MapView mapView = null;

    /**
     * Writes the four extras under the exact keys onCreate reads; a null intent is ignored and
     * nothing is written.
     */
    public static void putLocationExtras(Intent intent, double lat, double lng, String name, String address)
    {
        if (intent != null)
        {
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("name", name);
            intent.putExtra("address", address);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_display);

        mapView = (MapView)findViewById(R.id.map_display_mv);

        Intent intent = getIntent();
        if (intent != null)
        {
            // Missing coordinates default to 0, so an intent without them still shows a marker, at
            // latitude 0, longitude 0.
            double lat = intent.getDoubleExtra("lat", 0);
            double lng = intent.getDoubleExtra("lng", 0);
            showLocation(lat, lng);

            String name = intent.getStringExtra("name");
            String address = intent.getStringExtra("address");
            TextView tvName = (TextView)findViewById(R.id.map_name);
            TextView tvAddress = (TextView)findViewById(R.id.map_address);
            tvName.setText(name);
            tvAddress.setText(address);
        }

        // 返回按钮
        View.OnClickListener backListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        };
        findViewById(R.id.topbar_back).setOnClickListener(backListener);
    }

    private void showLocation(double lat, double lng)
    {
        BaiduMap baiduMap = mapView.getMap();
        // Clears earlier overlays so only this call's marker remains.
        baiduMap.clear();

        LatLng latLng = new LatLng(lat, lng);
        // 添加图标
        MarkerOptions op = new MarkerOptions();
        //设置marker的位置
        op.position(latLng);
        //设置marker的图标
        op.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marka));
        //添加到地图
        baiduMap.addOverlay(op);

        //更新地图的中心点坐标
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(latLng);
        baiduMap.setMapStatus(msu);

        // 隐藏比例尺和缩放按钮
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        // Removes whatever child view the MapView holds at index 1, so this depends on the child
        // order the map library creates.
        mapView.removeViewAt(1);

        // Copies the current status, already centered on the point by setMapStatus, and changes
        // only the zoom to 19, animated over 700 ms.
        MapStatus mStatus = new MapStatus.Builder(baiduMap.getMapStatus()).zoom(19).build();
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mStatus);
        baiduMap.animateMapStatus(mapStatusUpdate, 700);

    }

    @Override
    protected void onPause()
    {
        // The MapView needs the activity's lifecycle forwarded to it; pause is passed on before
        // the base class pauses.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        // Dropped after destroy so the activity no longer holds the destroyed view.
        mapView = null;
        super.onDestroy();
    }
}
