/*
 * Describes a place with its name, address, user comment, coordinates and upload job data, and
 * passes it between activities as a Parcelable under EXTRA_KEY. fromIntent and fromActivityResult
 * read it back from intents, copy and copyFrom duplicate its place fields, and getTitle and
 * getFullAddress build display strings from address, name and comment. Only id, name, address,
 * comment, lat, lng, jobId and status cross a parcel; city, tipShown and dataType come back at
 * their defaults.
 */
package com.baidu.panocam.app.activity.poi.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class PoiInfo implements Parcelable {
	/**
	 * Resolves to the simple class name and is used both when putting and when reading the PoiInfo
	 * extra.
	 */
	public static final String EXTRA_KEY = PoiInfo.class.getSimpleName();
	
	
	private long id = 0;
	private String name = null;
	private String address = null;
	private String comment = null;
	/**
	 * -1 in either coordinate marks a place with no location; getLocation then returns null.
	 */
	private double lat = -1;
	private double lng = -1;
	private boolean tipShown = false;
	private String jobId = null;
	private String city = null;
	/**
	 * -1 by default; isUploadFailed treats -2 as a failed upload.
	 */
	private int status = -1;
	private DataType dataType = DataType.Normal;


	
	public PoiInfo() {
		
	}
	
	
	public enum DataType {
		Normal,
		Clear,
		Locate
	}

	private PoiInfo(Parcel in) {
		id = in.readLong();
		name = in.readString();
		address = in.readString();
		comment = in.readString();
		lat = in.readDouble();
		lng = in.readDouble();
		jobId = in.readString();
		status = in.readInt();
	}


	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public String getJobId() {
		return jobId;
	}
	
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return this.id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
	
	public String getName() {
		return this.name;
	}

	public String getAddress() {
		return this.address;
	}
	
	public double getLat() {
		return this.lat;
	}
	
	public double getLng() {
		return this.lng;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isTipShown() {
		return tipShown;
	}

	public void setTipShown(boolean shown) {
		tipShown = shown;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isUploadFailed() {
		return -2 == status;
	}
	
	public class LatLng2 {
		private double lat = -1;
		private double lng = -1;
		
		public LatLng2(double lt, double lg) {
			lat = lt;
			lng = lg;
		}
		
		public double getLat() {
			return this.lat;
		}
		
		public double getLng() {
			return this.lng;
		}
	}
	
	
	/**
	 * Example: lat 39.9 with lng still -1 gives null; a LatLng2 is built only when both differ
	 * from -1.
	 */
	public LatLng2 getLocation() {
		LatLng2 latLng = null;
		if (lat != -1 && lng != -1) {
			latLng = new LatLng2(lat, lng);
		}
		
		return latLng;
	}
	
	/**
	 * 获取城市名称
	 * @return 城市名称
	 */
	public String getCity() {
		return this.city;
	}

	/**
	 * 设置城市名称
	 * @param city 城市名称
	 */
	public void setCity(String city) {
		this.city = city;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Must stay in the parcel constructor's order: id, name, address, comment, lat, lng,
		// jobId, status.
		parcel.writeLong(id);
		parcel.writeString(name);
		parcel.writeString(address);
		parcel.writeString(comment);
		parcel.writeDouble(lat);
		parcel.writeDouble(lng);
		parcel.writeString(jobId);
		parcel.writeInt(status);
	}

	public static PoiInfo fromIntent(Intent intent) {
		PoiInfo info = null;
		if (null != intent) {
			info = (PoiInfo)intent.getParcelableExtra(EXTRA_KEY);
		}

		return info;
	}

	public static PoiInfo fromActivityResult(int requestCode, int resultCode, Intent data) {
		PoiInfo info = null;
		// Accepts only RESULT_OK together with request code 0, the code the start methods here
		// pass; anything else returns null.
		if (Activity.RESULT_OK == resultCode && 0 == requestCode) {
			if (null != data) {
				info = fromIntent(data);
			}
		}

		return info;
	}

	/**
	 * Copies the place fields only, so id, status, city, tipShown and dataType keep their current
	 * values; a null argument changes nothing.
	 */
	public void copyFrom(PoiInfo poiInfo) {
		if (null != poiInfo) {
			name = poiInfo.getName();
			address = poiInfo.getAddress();
			comment = poiInfo.getComment();
			lat = poiInfo.getLat();
			lng = poiInfo.getLng();
			jobId = poiInfo.getJobId();
		}
	}

	/**
	 * The copy keeps the default id 0 and status -1, because copyFrom skips those fields.
	 */
	public PoiInfo copy() {
		PoiInfo info = new PoiInfo();
		info.copyFrom(this);
		return info;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	public String getFullAddress() {
		// Joins address and name with no separator, then adds the comment after a middle dot when
		// something comes before it. Example: address "A", name "B", comment "C" give "AB·C"; a
		// comment alone gives "C"; all null gives an empty string.
		StringBuffer sbFullName = new StringBuffer();

		if (null != this.address) {
			sbFullName.append(this.address);
		}
		if (null != this.name) {
			sbFullName.append(this.name);
		}
		
		if (null != this.comment) {
			if (sbFullName.length() > 0) {
				sbFullName.append("·");
			}
			sbFullName.append(this.comment);
		}

		return sbFullName.toString();
	}
	
	/**
	 * 获取地点的名称
	 * @return 地点的名称
	 */
	public String getTitle() {
		// Same as getFullAddress without the comment; never null, and empty when address and name
		// are both null, which EditPoiActivity treats as no location.
		StringBuffer sbFullName = new StringBuffer();

		if (null != this.address) {
			sbFullName.append(this.address);
		}
		if (null != this.name) {
			sbFullName.append(this.name);
		}
		
		return sbFullName.toString();
	}
	
	public boolean isSamePlace(PoiInfo poiInfo) {
		// Requires exact equality of both coordinates and of the titles; a null argument gives
		// false.
		boolean same = false;
		
		if (null != poiInfo) {
			same = lat == poiInfo.getLat() && lng == poiInfo.getLng();
			
			if (same) {
				same = poiInfo.getTitle().equals(getTitle());
			}
		}
		
		return same;
	}


	public static final Parcelable.Creator<PoiInfo> CREATOR = new Parcelable.Creator<PoiInfo>() {
		public PoiInfo createPoi(Parcel in) {
			return new PoiInfo(in);
		}

		public PoiInfo[] createPoiArray(int size) {
			return new PoiInfo[size];
		}

		@Override
		public PoiInfo createFromParcel(Parcel parcel) {
			return createPoi(parcel);
		}

		@Override
		public PoiInfo[] newArray(int i) {
			return createPoiArray(i);
		}
	};
}
