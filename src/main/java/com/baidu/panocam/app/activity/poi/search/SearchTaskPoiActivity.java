/*
 * Hosts a city-scoped place search driven by a PoiSearchController. onCreate binds the controller
 * to the CityPoi passed under "KEY_CITY_POI" and shows its city in the top bar. A city returned
 * through a later activity result updates both the controller and that title, and onDestroy
 * destroys the controller.
 */
package com.baidu.panocam.app.activity.poi.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.poi.model.CityPoi;
import com.baidu.panocam.app.activity.poi.search.ui.PoiSearchController;

public class SearchTaskPoiActivity extends BaseActivity {
    private PoiSearchController presenter = new PoiSearchController();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_poi_search_page);

        Intent intent = getIntent();
        CityPoi poiInfo = (CityPoi)intent.getParcelableExtra("KEY_CITY_POI");
        // Bound before the null check, so the controller also receives a null CityPoi when the
        // extra is missing.
        presenter.bind(this, poiInfo);
        if (null != poiInfo) {
            String city = poiInfo.getCity();
            if (null != city) {
                showCity(city);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }

    private void showCity(String city) {
        TextView tv = (TextView)findViewById(R.id.topbar_title);
        // A trailing space is appended to the city name in the title.
        tv.setText(city + " ");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are not checked; any returned intent with a non-empty
        // "city_name" switches the city.
        if (null != data) {
            String city = data.getStringExtra("city_name");
            if (null != city && !city.isEmpty()) {
                presenter.setCityName(city);
                showCity(city);
            }
        }
    }

    public static void start(Activity activity, CityPoi poiInfo) {
        // Starts nothing when either argument is null; the CityPoi travels under the same key
        // onCreate reads.
        if (null != activity && null != poiInfo) {
            Intent intent = new Intent(activity, SearchTaskPoiActivity.class);
            intent.putExtra("KEY_CITY_POI", poiInfo);
            activity.startActivityForResult(intent, 0);
        }
    }
} // SearchTaskPoiActivity
