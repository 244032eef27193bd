/*
 * Asks the server for version data and looks for an entry newer than the installed version that
 * lists this install's channel, storing its fields for the getters. checkUpdate sends the request
 * through PaiApi and returns what getTopicInfo returns. Results arrive as event 1: status 1 when
 * an update is found, 0 when the response holds none, -1 on a request error. The getters hold
 * meaningful values only after a status-1 event.
 */
package com.baidu.panocam.app.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.request.ResponseListener;
import com.baidu.common.util.ParamSigner;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker extends BasePresenter {

    public static String TAG = UpdateChecker.class.getSimpleName();
    private String version;
    private String url;
    private int strategy;
    private String tip;
    private String releaseTime;
    private String size;
    private String desc;
    private String fileUrl;
    private String sha1;

    public UpdateChecker(Context context) {
        super(context, TAG);
    }

    /**
     * 检查更新
     */
    public boolean checkUpdate() {

        ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>() {

            @Override
            public void onError(String msg) {
                postEvent(1, -1);
            }

            @Override
            public void onResponse(JSONObject result) {
                if (!parseVersionInfo(result)) {
                    postEvent(1, 0);
                }
            }
        };

        return PaiApi.getInstance().getTopicInfo(listener);
    }

    private boolean parseVersionInfo(JSONObject result) {

        //获取版本信息
        try {
            // Entries are scanned in order, and the first newer version that lists the current
            // channel wins. A missing "ver" array, or no match at all, gives false.
            JSONArray array = result.optJSONArray("ver");
            if (array == null) {
                return false;
            }
            for (int ramVerIndex = 0; ramVerIndex < array.length(); ramVerIndex++) {
                JSONObject ramVerObj = array.getJSONObject(ramVerIndex);
                String versionRam = ramVerObj.getString("version");
                if (isNewerVersion(versionRam, ParamSigner.getVersionName())) {
                    // Each channel element is read as a string and parsed as a JSON object holding
                    // ch and url.
                    JSONArray channels = ramVerObj.getJSONArray("channels");

                    for (int i = 0; i < channels.length(); i++) {
                        String channelTemp = AppUtils.getChannel(context);
                        String jsonElement = channels.getString(i);
                        JSONObject versionJson = new JSONObject(jsonElement);
                        String channelRam = versionJson.getString("ch");
                        if (TextUtils.equals(channelTemp, channelRam)) {
                            version = versionRam;
                            url = versionJson.getString("url");

                            //解析升级策略
                            strategy = ramVerObj.getInt("strategy");

                            tip = ramVerObj.optString("tip");
                            releaseTime = ramVerObj.optString("release_time");
                            size = ramVerObj.optString("size");

                            String descTemp = ramVerObj.getString("desc");
                            desc = formatDesc(descTemp);

                            fileUrl = ramVerObj.optString("file_url");
                            sha1 = ramVerObj.optString("sha1");

                            postEvent(1, 1);
                            return true;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getTip() {
        return tip;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 是否服务器上的版本更高
     */
    private boolean isNewerVersion(String ramVersion, String curVersion) {

        // Compares numeric parts left to right and stops at the first difference; verFlagTemp1
        // holds the local part and verFlagTemp2 the server part. For example, server 1.10.0
        // against local 1.9.5 compares 10 > 9 and returns true. A part that is not an integer
        // throws NumberFormatException.
        boolean hasUpdate = false;
        String[] verStrArr1 = ramVersion.split("\\.");
        String[] verStrArr2 = curVersion.split("\\.");
        // A part missing on either side counts as 0, so "1.2" and "1.2.0" are equal.
        for (int i = 0; i < Math.max(verStrArr1.length, verStrArr2.length); i++) {
            int verFlagTemp1 = i < verStrArr2.length ? Integer.parseInt(verStrArr2[i]) : 0;
            int verFlagTemp2 = i < verStrArr1.length ? Integer.parseInt(verStrArr1[i]) : 0;
            if (verFlagTemp1 > verFlagTemp2) {
                //本地版本较高
                break;
            } else if (verFlagTemp1 < verFlagTemp2) {
                //服务器版本较高
                hasUpdate = true;
                break;
            }
        }
        return hasUpdate;
    }

    /**
     * Splits on '/' and numbers each piece, so "Faster/Fixes" becomes "1 Faster\n2 Fixes\n".
     */
    private String formatDesc(String desc) {

        StringBuilder sb = new StringBuilder();
        String[] subDesc = desc.split("/");
        for (int i = 0; i < subDesc.length; i++) {
            sb.append(i + 1).append(" ").append(subDesc[i]).append("\n");
        }

        return sb.toString();
    }
}
