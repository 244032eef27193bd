package com.baidu.panocam.middleframe.api;

/**
 * Every URL of the app's web API, all built on one root. The root is read from the Java system
 * property "panocam.server" (e.g. "http://127.0.0.1:8080/"), defaulting to the host the code names.
 * Base URLs of signed GET calls end in "/" because PaiApi appends AppUtils.buildQuery ("?k=v&...").
 */
public class UrlConfig {

    public static final String SERVER_PROPERTY = "panocam.server";
    public static final String DEFAULT_ROOT = "http://service.example/";

    private static UrlConfig instance;

    public static synchronized UrlConfig getInstance() {
        if (instance == null) {
            instance = new UrlConfig();
        }
        return instance;
    }

    /** Read on every call, so a test may point the app at a server started later. */
    public String getRoot() {
        String root = System.getProperty(SERVER_PROPERTY, DEFAULT_ROOT);
        return root.endsWith("/") ? root : root + "/";
    }

    public String getCityListUrl() { return getRoot() + "?qt=arealist&level=4&areacode=all"; }

    public String getUploadUrl() { return getRoot() + "upload"; }

    public String getAppUploadUrl() { return getRoot() + "pai/appupload"; }

    public String getAppLoginUrl() { return getRoot() + "pai/applogin"; }

    public String getAppLogoutUrl() { return getRoot() + "pai/applogout"; }

    public String getAppUploadPicUrl() { return getRoot() + "pai/appuploadpic"; }

    public String getBannerBaseUrl() { return getRoot() + "pai/"; }

    public String getMapBaseUrl() { return getRoot() + "pai/"; }

    public String getPaiBaseUrl() { return getRoot() + "pai/"; }

    public String getPaiRootUrl() { return getRoot() + "pai/"; }

    public String getUserBaseUrl() { return getRoot() + "pai/"; }

    public String getPanoRootUrl() { return getRoot() + "pai/"; }

    public String getPanoRootAltUrl() { return getRoot() + "pai/"; }

    public String getMallBaseUrl() { return getRoot() + "mall/"; }

    public String getMallBaseAltUrl() { return getRoot() + "mall/"; }

    public String getFeaturedBaseUrl() { return getRoot() + "mall/"; }

    public String getPanoBaseUrl() { return getRoot() + "pano/"; }

    public String getShareBaseUrl() { return getRoot() + "share/"; }

    public String getPaiShareBaseUrl() { return getRoot() + "share/"; }

    public String getTransparentGifUrl() { return getRoot() + "u.gif?"; }

    public String getOpJsUrl() { return getRoot() + "static/op.json"; }

    public String getVersionJsUrl() { return getRoot() + "static/version.json"; }

    public String getShareJsUrl() { return getRoot() + "static/share.json"; }

    public String getTaskOpJsUrl() { return getRoot() + "static/taskop.json"; }

    public String getMallIndexUrl() { return getRoot() + "static/mall.html"; }

    /** The share page; callers append "&pickey=...", so it already carries a query. */
    public String getPanoUrl() { return getRoot() + "pano/share?qt=pano"; }

    public String getGeocoderUrl(double lat, double lng) {
        return getRoot() + "geocoder/?location=" + lat + "," + lng + "&output=json&pois=1";
    }
}
