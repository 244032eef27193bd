/*
 * Binds the flat row list built by ChooseCityActivity to the city ListView: a row whose name is
 * null is drawn as a letter header, and any other row is drawn as a selectable city. setData
 * replaces the rows under a lock on models and refreshes the list. getView reuses row views
 * through ViewHolder and rebinds the click handler on every call, because a recycled view may
 * switch between header and city. Tapping a city sets it as the hosting Activity's result,
 * finishes that Activity and saves the name through LocationHelper.
 */
package com.baidu.panocam.app.activity.city;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.account.LocationHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CityAdapter extends BaseAdapter {

    /**
     * The adapter's own copy of the rows; every read and write locks on it.
     */
    private List<CityInfo> models = new ArrayList<CityInfo>();

    @Override
    public int getCount() {
        synchronized (models) {
            return models.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class ViewHolder {
        View dataContainer = null;
        View typeContainer = null;
        TextView nameView = null;
        TextView typeView = null;
    }

    /**
     * Returns null instead of throwing when position is out of range; getView then leaves the
     * recycled row as it was.
     */
    private CityInfo getModel(int position) {
        CityInfo model = null;
        synchronized (models) {
            try {
                model = models.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return model;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            Context context = parent.getContext();
            convertView = LayoutInflater.from(context).inflate(R.layout.city_lv_item, null);

            holder = new ViewHolder();
            holder.dataContainer = convertView.findViewById(R.id.city_data_container);
            holder.typeContainer = convertView.findViewById(R.id.city_type_container);

            holder.nameView = (TextView) convertView.findViewById(R.id.city_lv_item_tv_name);
            holder.typeView = (TextView) convertView.findViewById(R.id.city_lv_item_tv_type);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CityInfo model = getModel(position);
        if (model != null) {
            // A null name marks a header row; clicking it only scrolls that header to the top.
            if (model.getName() == null) { // 显示type
                holder.dataContainer.setVisibility(View.GONE);
                holder.typeContainer.setVisibility(View.VISIBLE);

                holder.typeView.setText(model.getInitial());

                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ListView lv = (ListView) parent;
                        lv.setSelection(position);
                    }
                };
                convertView.setOnClickListener(listener);
            } else { // 显示name
                holder.dataContainer.setVisibility(View.VISIBLE);
                holder.typeContainer.setVisibility(View.GONE);

                holder.nameView.setText(model.getName());

                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (view != null) {
                            Context context = view.getContext();
                            // The row's context is cast to the hosting Activity, which receives
                            // the result.
                            Activity activity = (Activity) context;
                            Intent it = new Intent();
                            String city = model.getName();
                            it.putExtra("city_name", city);
                            activity.setResult(Activity.RESULT_OK, it);
                            activity.finish();

                            // The name is saved after finish is requested; finish does not end
                            // this method, so the save still runs.
                            LocationHelper.saveCityName(city);
                        }
                    }
                };
                convertView.setOnClickListener(listener);
            }
        }

        return convertView;
    }

    /**
     * A null list just empties the adapter. The rows are copied, so later changes to lstTmp do not
     * reach the list until setData is called again.
     */
    public void setData(List<CityInfo> lstTmp) {
        synchronized (models) {
            models.clear();
            if (lstTmp != null) {
                models.addAll(lstTmp);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Orders rows by initial: a null row compares equal to anything, a null initial sorts first,
     * and otherwise plain string order applies.
     */
    private Comparator comparator = new Comparator() {
        @Override
        public int compare(Object object1, Object object2) {
            return compareCities((CityInfo) object1, (CityInfo) object2);
        }

        public int compareCities(CityInfo c1, CityInfo c2) {
            int i = 0;
            if (c1 != null && c2 != null) {
                String s1 = c1.getInitial();
                String s2 = c2.getInitial();
                if (s1 == null) {
                    i = -1;
                } else if (s2 == null) {
                    i = 1;
                } else {
                    i = s1.compareTo(s2);
                }
            }
            return i;
        }
    };

}
