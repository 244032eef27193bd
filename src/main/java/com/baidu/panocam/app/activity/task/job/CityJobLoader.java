/*
 * Loads the nearby jobs for a city and hands the level-zero ones to a JobListCallback. load stores
 * the callback and builds the response listener, and fetch sends the request with that listener,
 * so load has to run before fetch. The listener turns the reply's data array into TaskInfo objects
 * and reports either the list or an error.
 */
package com.baidu.panocam.app.activity.task.job;

import com.baidu.util.Logger;
import com.baidu.request.ResponseListener;
import com.baidu.panocam.app.activity.account.LocationHelper;
import com.baidu.panocam.app.activity.poi.model.CityPoi;
import com.baidu.panocam.app.activity.task.model.TaskInfo;
import com.baidu.panocam.middleframe.api.PaiApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市作业列表加载器
 */
public class CityJobLoader
{
    /**
     * Last city passed to fetch; getCityPoi returns it when set.
     */
    private CityPoi cityPoi = null;
    private ResponseListener<JSONObject> responseHandler = null;
    private JobListCallback callback = null;

    public void load(CityPoi city, JobListCallback callback)
    {
        cityPoi = city;
        this.callback = callback;

        responseHandler = new ResponseListener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                List<TaskInfo> lstData = new ArrayList<TaskInfo>();
                try
                {
                    // A reply without a data array throws here and is reported through onError,
                    // with no list delivered.
                    JSONArray aryObj = response.getJSONArray("data");
                    for (int i = 0; i < aryObj.length(); i++)
                    {
                        try
                        {
                            // Each element is read as text and parsed again as an object; a
                            // missing field or bad element throws, is printed, and only that
                            // element is skipped.
                            String body = aryObj.getString(i);
                            JSONObject obj = new JSONObject(body);
                            String name = obj.getString("name");
                            int max = obj.getInt("max_num");
                            int min = obj.getInt("min_num");
                            int reward = obj.getInt("reward_integer");
                            int dis = obj.getInt("dis");
                            String jobId = obj.getString("job_id");
                            int jobType = obj.getInt("job_type");
                            int jobLevel = obj.getInt("job_level");
                            // Only level-zero jobs are kept: with entries of levels 0, 2 and 0,
                            // the list holds two tasks.
                            if (jobLevel == 0)
                            {
                                TaskInfo info = new TaskInfo();
                                info.setName(name);
                                info.setReward(reward);
                                info.setMinCount(min);
                                info.setMaxCount(max);
                                info.setDistance(dis);
                                info.setTaskId(jobId);
                                info.setType(jobType);
                                info.setLevel(jobLevel);
                                lstData.add(info);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // The list is delivered even when empty, for example when every entry failed
                    // or had a nonzero level.
                    if (CityJobLoader.this.callback != null)
                        CityJobLoader.this.callback.onLoaded(lstData);
                }
                catch (JSONException e)
                {
                    Logger.e(e.toString());
                    if (CityJobLoader.this.callback != null)
                    {
                        CityJobLoader.this.callback.onError();
                    }
                }
            }

            @Override
            public void onError(String msg)
            {
                if (CityJobLoader.this.callback != null)
                    CityJobLoader.this.callback.onError();
            }
        };
    }

    public void fetch(CityPoi city)
    {
        cityPoi = city;
        // A null city returns at once, with no onStart or onError callback.
        if (cityPoi != null)
        {
            String cityName = cityPoi.getCity();
            if (cityName == null || cityName.isEmpty())
            {
                // An empty city name is filled from LocationHelper and written back into the
                // caller's CityPoi, so that object keeps the name afterwards.
                cityName = LocationHelper.getCityName();
                cityPoi.setCity(cityName);
            }

            if (callback != null)
                callback.onStart();

            // A false return means the request was not sent, and it is reported as an error right
            // after onStart.
            boolean hasRun = PaiApi.getInstance().getNearbyJobs(cityPoi, responseHandler);
            if (!hasRun)
            {
                if (callback != null)
                    callback.onError();
            }
        }
    }

    public CityPoi getCityPoi()
    {
        CityPoi cp;
        if (cityPoi != null)
            cp = cityPoi;
        else
        {
            // Without a stored city, a new CityPoi named after LocationHelper's city is returned
            // but not stored.
            cp = new CityPoi();
            cp.setCity(LocationHelper.getCityName());
        }
        return cp;
    }

}
