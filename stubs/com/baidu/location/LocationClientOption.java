// Stand-in for the location SDK's request options: what a LocationClient asks Android's LocationManager for.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        /** GPS and network providers both. */
        Hight_Accuracy
    }

    LocationMode mode = LocationMode.Hight_Accuracy;
    String coorType;
    /** Milliseconds between fixes; below 1000 a single fix is delivered. */
    int scanSpan;
    boolean needAddress;
    boolean needDeviceDirect;

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }
}
