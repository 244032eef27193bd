/*
 * Keeps one shared location listener that receives periodic fixes once init has built and
 * configured the location client. Each fix is copied into a single reused LocationInfo and posted
 * on the default EventBus inside a FrameHolder. init must run before start or stop, because only
 * init creates the client they use; start also creates the info holder if it is still missing. The
 * same LocationInfo object is posted every time, so subscribers see its fields change on the next
 * fix rather than keeping a snapshot.
 */
package com.baidu.panocam.middleframe.location;

import de.greenrobot.event.EventBus;

import android.content.Context;

import com.baidu.util.Logger;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.panocam.app.event.FrameHolder;

public class LocationHelper implements BDLocationListener{
	private static String TAG = LocationHelper.class.getSimpleName();
	private LocationClient client = null;
	private static LocationHelper instance = null;
    private LocationInfo info;

	/**
	 * Mutable holder that onReceiveLocation overwrites on each fix; only latitude, longitude,
	 * address and street name have getters here.
	 */
	public class LocationInfo{
		private double latitude;
		private double longitude;
        private int locType;
        private float radius;
        private String address;
        private String streetName;
        private String time;
        
        private float speed;
        //卫星数
        private int satelliteNumber;
        //运营商商信息
        private int operators;
        //方向
        private float direction;
        
        public double getLatitude() {
			return latitude;
		}
		public double getLongitude() {
			return longitude;
		}
        public String getStreetName() {
			return streetName;
		}
        public String getAddress() {
			return address;
		}
	}

    @Override
    public void onReceiveLocation(BDLocation location) {
        Logger.log(TAG, " onReceiveLocation");
        info.latitude = location.getLatitude();
        info.longitude = location.getLongitude();
        info.locType = location.getLocType();
        info.radius = location.getRadius();

        info.time = location.getTime();
        
        // The address is the city followed by the district with no separator, and any null part is
        // skipped; if both are null the result is an empty string, not null.
        StringBuffer sb = new StringBuffer();
        String province = location.getCity();
        String city = location.getDistrict();
        if (province != null) {
        	sb.append(province);
        }
        
        if (city != null) {
        	sb.append(city);
        }

        info.address = sb.toString();

        // The street name joins street and street number the same way, skipping nulls.
        StringBuffer street = new StringBuffer();
        String streetname = location.getStreet();
        String streetNo = location.getStreetNumber();
        if (streetname != null) {
        	street.append(streetname);
        }
        
        if (streetNo != null) {
        	street.append(streetNo);
        }

        info.streetName = street.toString();
        
        // Speed, satellite count and direction are refreshed only on GPS fixes, and the operator
        // only on network fixes; on other fixes they keep the values from an earlier one.
        if (location.getLocType() == BDLocation.TypeGpsLocation){
            info.speed = location.getSpeed();
            info.satelliteNumber = location.getSatelliteNumber();
            info.direction= location.getDirection();
        } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
            info.operators = location.getOperators();
        }
        
        // The event carries the same info instance on every post.
        FrameHolder event = new FrameHolder();
        event.frame = info;
        EventBus.getDefault().post(event);
        
        if (location.getLatitude() != 0 && location.getLongitude() != 0) {
            // no action once coordinates are known
        }
    }
	
	private LocationHelper() {
		
	}
	
	/**
	 * Lazily creates the single instance without locking, so it relies on calls from one thread.
	 */
	public static LocationHelper getInstance() {
		if (null == instance) {
			instance = new LocationHelper();
		}
		
		return instance;
	}
	
	/**
	 * Each call builds a new info and a new client and registers this listener on that client. It
	 * requests high-accuracy mode, bd09ll coordinates, a request every 180000 ms (three minutes),
	 * address data and device direction.
	 */
	public void init(Context context){
        info = new LocationInfo();
		client = new LocationClient(context);
        client.registerLocationListener(this);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        int span=180000;
        option.setScanSpan(span);//设置发起定位请求的间隔
        option.setIsNeedAddress(true);//设置是否需要地址信息
        option.setNeedDeviceDirect(true);//设置是否需要设备方向结果
        client.setLocOption(option);
	}
	
	/**
	 * The client is created only in init, so init must run first.
	 */
	public void start(){
        Logger.log(TAG, " startLoc");
	    if (info == null) {
	        info = new LocationInfo();
	    }
	    client.start();
	}
	
	public void stop(){
        Logger.log(TAG, " stopLoc");

        client.stop();
	}
}
