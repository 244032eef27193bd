/*
 * Holds a city name, a place name and a longitude/latitude pair, and carries them between
 * activities as a Parcelable. The private parcel constructor reads the fields in the same order
 * writeToParcel writes them, and CREATOR builds instances through that constructor.
 */
package com.baidu.panocam.app.activity.poi.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CityPoi implements Parcelable {
    private String city = null;
    private double lng = 0;
    private double lat = 0;
    private String name = null;

    public CityPoi() {

    }

    private CityPoi(Parcel parcel) {
        city = parcel.readString();
        lng = parcel.readDouble();
        lat = parcel.readDouble();
        name = parcel.readString();
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return this.city;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Takes longitude before latitude; passing them the other way round stores swapped
     * coordinates.
     */
    public void setLocation(double lng, double lat) {
        this.lng = lng;
        this.lat = lat;
    }

    public double getLng() {
        return this.lng;
    }

    public double getLat() {
        return this.lat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order city, lng, lat, name must match the parcel constructor; a new field has to go
        // at the same position in both.
        parcel.writeString(city);
        parcel.writeDouble(lng);
        parcel.writeDouble(lat);
        parcel.writeString(name);
    }

    public static final Parcelable.Creator<CityPoi> CREATOR = new Parcelable.Creator() {
        public CityPoi createPoi(Parcel parcel) {
            return new CityPoi(parcel);
        }

        public CityPoi[] createPoiArray(int size) {
            return new CityPoi[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return createPoi(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return createPoiArray(i);
        }

    };
}
