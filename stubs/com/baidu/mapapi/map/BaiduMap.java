// Stand-in for the Baidu Map SDK: the map model behind a MapView (centre, zoom, markers); it draws its markers on the plain map surface and loads no map tiles.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final View surface;
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
    final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

    BaiduMap(View surface) {
        this.surface = surface;
    }

    public void clear() {
        markers.clear();
        surface.invalidate();
    }

    public void addOverlay(MarkerOptions options) {
        markers.add(options);
        surface.invalidate();
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.applyTo(status);
        surface.invalidate();
    }

    /** The stand-in has no animation: the new status applies at once. */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        setMapStatus(update);
    }
}
