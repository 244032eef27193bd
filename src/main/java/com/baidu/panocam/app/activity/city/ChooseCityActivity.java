/*
 * Shows a city list grouped under letter headers, with a side bar of letters that jumps to each
 * group, and returns the tapped city to the screen that opened it. onCreate builds the views, then
 * either fills the CityAdapter from CityCache or, when the cache is empty, asks PaiApi for the
 * list through cityListener. That listener turns the response into header rows, city rows and
 * MarkInfo jump targets, stores them in the cache, and switches between the loading, error,
 * no-data and list views. loadCities and the retry button reuse the same listener.
 */
package com.baidu.panocam.app.activity.city;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.request.ResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseCityActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Callback fired when a side-bar letter is tapped; it is used to flash that letter in the mark
     * tip view.
     */
    private interface OnMarkSelectedListener {
        void onMarkSelected(String str);
    }

    private OnMarkSelectedListener markListener = null;

    /**
     * Handles the city-list response; it is created only when the cache is empty, and the retry
     * button reuses it through loadCities.
     */
    private ResponseListener<JSONObject> cityListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.city_list);

        ListView lv = (ListView) findViewById(R.id.city_lv);

        final CityAdapter adapter = new CityAdapter();
        lv.setAdapter(adapter);

        // Name of the located city passed in by start; it becomes the title and, if non-empty, the
        // first city row of the list.
        String city = getIntent().getStringExtra("city_name");

        TextView tv = (TextView) findViewById(R.id.topbar_title);
        tv.setText(city);

        final TextView tvMark = (TextView) findViewById(R.id.mark_tip);

        final View cnLoading = findViewById(R.id.loading_container);
        final View cnNetError = findViewById(R.id.net_error_container);
        final View cnNoData = findViewById(R.id.no_data_container);

        markListener = new OnMarkSelectedListener() {

            @Override
            public void onMarkSelected(String str) {
                tvMark.setText(str);

                // Each tap shows the letter, fades it from opaque to clear over 500 ms and hides
                // it at the end; clearing first cancels a fade still running, so quick taps
                // restart it.
                tvMark.clearAnimation();

                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(500);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        tvMark.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tvMark.setVisibility(View.GONE);
                    }
                });
                tvMark.startAnimation(anim);
            }
        };

        findViewById(R.id.topbar_back).setOnClickListener(this);
        findViewById(R.id.net_error_btn).setOnClickListener(this);

        final List<CityInfo> lstCity = CityCache.getCities();
        // An empty cache means no load has been stored in this process yet, so the list is
        // fetched; otherwise the stored rows and marks are reused without a request.
        if (lstCity.size() == 0) {
            cityListener = new ResponseListener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    List<MarkInfo> lstMark = new ArrayList<MarkInfo>();
                    List<CityInfo> lstData = new ArrayList<CityInfo>();

                    // When a city was passed in, two fixed rows lead the list: a header with a
                    // fixed label and a row for that city. fixedRows counts them so later checks
                    // can tell whether the response added anything.
                    if (city != null && !city.isEmpty()) {
                        CityInfo type = new CityInfo();
                        type.setInitial("当前定位城市");
                        lstData.add(type);

                        CityInfo data = new CityInfo();
                        data.setInitial("当前定位城市");
                        data.setName(city);
                        lstData.add(data);
                    }
                    int fixedRows = lstData.size();

                    try {
                        JSONArray aryObj = response.getJSONArray("data");
                        // A new header and mark are made only when a city's initial differs from
                        // the last row's, so this assumes the response lists cities sorted by
                        // initial. Example with a passed-in city and entries A1/A, A2/A, B1/B:
                        // rows are label header 0, city 1, A header 2, A1 3, A2 4, B header 5, B1
                        // 6, with marks A→2 and B→5.
                        for (int i = 0; i < aryObj.length(); ++i) {
                            // A malformed entry, or one lacking either key, is skipped without
                            // stopping the loop; if the data array itself is missing, the outer
                            // catch leaves only the fixed rows.
                            try {
                                String body = aryObj.getString(i);
                                JSONObject obj = new JSONObject(body);
                                String name = obj.getString("area_name");
                                String initial = obj.getString("fw");
                                if (name != null && initial != null) {
                                    CityInfo cityInfo = new CityInfo();
                                    cityInfo.setName(name);
                                    cityInfo.setInitial(initial);
                                    // 显示字母
                                    if (lstData.size() > 0) {
                                        CityInfo lastInfo = lstData.get(lstData.size() - 1);
                                        if (!initial.equals(lastInfo.getInitial())) {
                                            // 添加字母
                                            CityInfo type = new CityInfo();
                                            type.setInitial(initial);
                                            lstData.add(type);

                                            MarkInfo markInfo = new MarkInfo();
                                            markInfo.setInitial(initial);
                                            // The mark points at the header row just added, so
                                            // tapping the letter scrolls that header to the top.
                                            markInfo.setIndex(lstData.size() - 1);
                                            lstMark.add(markInfo);
                                        }
                                    } else {
                                        // 添加字母
                                        CityInfo type = new CityInfo();
                                        // With no passed-in city the list is still empty here, so
                                        // the first header sits at position 0.
                                        type.setInitial(initial);
                                        lstData.add(type);

                                        MarkInfo markInfo = new MarkInfo();
                                        markInfo.setInitial(initial);
                                        markInfo.setIndex(0);
                                        lstMark.add(markInfo);
                                    }

                                    // 添加城市
                                    lstData.add(cityInfo);
                                }
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }

                    adapter.setData(lstData);

                    if (lstMark.size() > 0) {
                        showMarks(lstMark, lv);
                    }

                    // Only a response that added city rows is cached, so an empty load is fetched
                    // again next time; the stored lists include this load's fixed rows.
                    if (lstData.size() > fixedRows) {
                        CityCache.save(lstData, lstMark);
                    }

                    // Equal size means the response yielded no cities, so the no-data view is
                    // shown.
                    if (lstData.size() == fixedRows) {
                        cnLoading.setVisibility(View.GONE);
                        cnNetError.setVisibility(View.GONE);
                        cnNoData.setVisibility(View.VISIBLE);
                    } else {
                        cnLoading.setVisibility(View.GONE);
                        cnNetError.setVisibility(View.GONE);
                        cnNoData.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(String msg) {
                    cnLoading.setVisibility(View.GONE);
                    cnNetError.setVisibility(View.VISIBLE);
                    cnNoData.setVisibility(View.GONE);
                }

            };

            // The loading view stays until onResponse or onError replaces it.
            cnLoading.setVisibility(View.VISIBLE);
            loadCities();
        } else {
            List<MarkInfo> lstMark = CityCache.getMarks();

            adapter.setData(lstCity);
            showMarks(lstMark, lv);

            cnLoading.setVisibility(View.GONE);
            cnNetError.setVisibility(View.GONE);
            cnNoData.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds the side bar from scratch with one letter per mark; weight 1 and zero height give
     * each letter an equal share of the bar. Tapping a letter scrolls lv to the mark's stored row
     * index and flashes the letter.
     */
    public void showMarks(List<MarkInfo> lst, final ListView lv) {
        LinearLayout cn = (LinearLayout) findViewById(R.id.city_list_mark_container);
        cn.removeAllViews();
        for (int i = 0; i < lst.size(); ++i) {
            final MarkInfo info = lst.get(i);

            View item = getLayoutInflater().inflate(R.layout.city_mark_item, null);
            TextView tv = (TextView) item.findViewById(R.id.city_mark_item_tv);
            tv.setText(info.getInitial());

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            item.setLayoutParams(lp);

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (lv != null) {
                        int newIndex = info.getIndex();

                        lv.setSelection(newIndex);
                        if (markListener != null) {
                            markListener.onMarkSelected(info.getInitial());
                        }
                    }
                }
            };

            item.setOnClickListener(listener);
            item.setTag(listener);

            cn.addView(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back closes the screen without a result; the retry button repeats the request with
     * cityListener.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            switch (id) {
                case R.id.topbar_back:
                    finish();
                    break;
                case R.id.net_error_btn:
                    loadCities();
                    break;
            }
        }
    }

    /**
     * Does nothing if either argument is null. The picked city comes back to activity's
     * onActivityResult with request code 0 and the extra city_name, which CityAdapter sets.
     */
    public static void start(Activity activity, String city) {
        if (activity != null && city != null) {
            Intent intent = new Intent(activity, ChooseCityActivity.class);
            intent.putExtra("city_name", city);
            activity.startActivityForResult(intent, 0);
        }
    }

    /**
     * A false return from getCityList means the request was not sent, so the error view is shown
     * at once instead of waiting for onError.
     */
    private void loadCities() {
        boolean hasRun = PaiApi.getInstance().getCityList(cityListener);
        if (!hasRun) {
            final View cnLoading = findViewById(R.id.loading_container);
            final View cnNetError = findViewById(R.id.net_error_container);
            final View cnNoData = findViewById(R.id.no_data_container);

            cnLoading.setVisibility(View.GONE);
            cnNetError.setVisibility(View.VISIBLE);
            cnNoData.setVisibility(View.GONE);
        }
    }

}
