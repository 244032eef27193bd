// Stand-in for the Baidu Map SDK: a plain map view.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Its first child is the map surface (a plain background with the markers as dots around the
 * centre), its second the logo, as the callers expect; it loads no map tiles.
 */
public class MapView extends FrameLayout {
    private final BaiduMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Surface surface = new Surface(context);
        map = new BaiduMap(surface);
        surface.map = map;
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView logo = new TextView(context);
        logo.setText("map");
        addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT));
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showScaleControl(boolean show) {
    }

    public void showZoomControls(boolean show) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    private static class Surface extends View {
        BaiduMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Surface(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(226, 236, 214));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            MapStatus status = map.getMapStatus();
            // Degrees to pixels at this zoom level (256 px tiles, 2^zoom tiles round the world).
            double scale = 256 * Math.pow(2, status.zoom) / 360.0;
            paint.setColor(Color.rgb(220, 40, 40));
            for (MarkerOptions m : map.markers) {
                if (m.position == null) {
                    continue;
                }
                float x = (float) (getWidth() / 2 + (m.position.longitude - status.target.longitude) * scale);
                float y = (float) (getHeight() / 2 - (m.position.latitude - status.target.latitude) * scale);
                canvas.drawCircle(x, y, 12, paint);
            }
        }
    }
}
