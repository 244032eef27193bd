// Stand-in for the engine's URL helper: the URL of a file in the app's assets.
package com.baidu.cuteengine.util.pic;

public class UrlHelper {
    public static String buildAssetUrl(String assetPath) {
        return "file:///android_asset/" + assetPath;
    }
}
