/*
 * Wraps a location client in a process-wide singleton whose constructor registers it as the
 * listener, with high-accuracy mode, a fixed coordinate type and address lookup. startLocation
 * starts the client and tells the single callback; onReceiveLocation turns the result into a
 * CityPoi, stops the client so each start yields one fix, and reports success or failure. Client
 * starts and stops are taken under the lock on this instance. City names go to preferences and are
 * read back with a built-in default.
 */
package com.baidu.panocam.app.activity.account;

import android.content.Context;

import com.baidu.util.Logger;
import com.baidu.common.util.NetworkUtil;
import com.baidu.common.util.PreferenceUtil;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.panocam.app.activity.poi.model.CityPoi;

/**
 * 裸百度lbs代码
 */
public class LocationHelper implements BDLocationListener {

    private static String TAG = LocationHelper.class.getSimpleName();
    private static LocationHelper instance = null;
    private LocationClient locationClient = null;

    private Context context;
    /**
     * Only one listener is held; setCallback replaces it, and each use checks for null.
     */
    private LocationCallback callback = null;

    /**
     * 构造函数
     */
    private LocationHelper(Context context) {
        Logger.debug(TAG, " LocationHelper");
        this.context = context;

        locationClient = new LocationClient(context);
        locationClient.registerLocationListener(this);

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);  //设置定位模式
        option.setCoorType("bd09ll");  //返回的定位结果-百度经纬度
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
    }

    /**
     * 单例模式初始化
     *
     * @param context 上下文
     */
    public static synchronized LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context);
        }
        return instance;
    }

    /**
     * 百度接口 异步Listener 当定位成功 会被调用
     *
     * @param location 定位结果
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        CityPoi p = new CityPoi();
        if (location != null) {//Receive Location
            synchronized (this) {
                double longitude = location.getLongitude();    //获取经度信息
                double latitude = location.getLatitude();    //获取纬度信息
                String city = location.getCity();
                p.setCity(city);
                p.setLocation(longitude, latitude);
                // A zero product rejects a fix when either coordinate is exactly zero; for example
                // longitude 116.4 with latitude 0 gives 0 and is reported as a failure.
                if (latitude * longitude == 0) {
                    p = null;
                }
                locationClient.stop();
            }
        } else {// noLocation
            synchronized (this) {
                p = null;
                locationClient.stop();
            }
        }

        if (p == null) {
            if (callback != null) {
                callback.onStop();
                callback.onFail();
            }
        } else {
            if (callback != null) {
                callback.onLocated(p);
                String cityName = p.getCity();
                // The city is saved only when a callback is set and the name is non-empty, so
                // results with no callback are not stored.
                if (cityName != null && !cityName.isEmpty()) {
                    saveCityName(cityName);
                }
            }
        }

    }

    /**
     * 开始定位
     */
    public void startLocation() {
        Logger.debug(TAG, " startLoc");
        synchronized (this) {
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            if (!NetworkUtil.isNetworkAvailable(context) && callback != null) {
                callback.onFail();
            } else {
                locationClient.start();
                if (callback != null) {
                    callback.onStart();
                }
            }
        }
    }

    /**
     * 停止定位
     */
    public void stopLocation() {
        Logger.debug(TAG, " stopLoc");
        synchronized (this) {
            locationClient.stop();
            if (callback != null) {
                callback.onStop();
            }
        }
    }

    public static void saveCityName(String cityName) {
        PreferenceUtil.putString("Key_Location_City_Name", cityName);
    }

    /**
     * Falls back to a built-in city name when none has been saved or the saved one is empty.
     */
    public static String getCityName() {
        String cityName = PreferenceUtil.getString("Key_Location_City_Name");
        if (cityName == null || cityName.isEmpty()) {
            cityName = "\u5317\u4eac\u5e02";
        }

        return cityName;
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    /**
     * 定位状态的回调
     */
    public static interface LocationCallback {

        /**
         * 启动了定位的回调
         */
        void onStart();

        /**
         * 定位成功 给出结果的回调
         *
         * @param p 城市位置对象
         */
        void onLocated(CityPoi p);

        /**
         * 定位停止的回调
         */
        void onStop();

        /**
         * 定位失败的回调
         */
        void onFail();

    }

}
