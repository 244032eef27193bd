// Stand-in for the location SDK's request options: what a LocationClient asks Android's LocationManager for.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        /** GPS and network providers both. */
        Hight_Accuracy
    }

    /** Milliseconds between fixes; below 1000 a single fix is delivered. */
    int scanSpan;
    boolean needAddress;

    /** Both providers are always asked. */
    public void setLocationMode(LocationMode mode) {
    }

    /** Fixes are Android's own coordinates. */
    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /** The fix's bearing is always given. */
    public void setNeedDeviceDirect(boolean needDeviceDirect) {
    }
}
