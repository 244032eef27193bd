// Stand-in for the Baidu Map SDK: suggestion search over a small list of places shipped here.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A place matches when its name contains the keyword; places in the requested city come first, then
 * the nearest to the given location. Results arrive on the main looper, as from the SDK.
 */
public class SuggestionSearch {
    /** name, city, district, latitude, longitude */
    private static final Object[][] PLACES = {
            {"天安门", "北京市", "东城区", 39.9087, 116.3975},
            {"故宫博物院", "北京市", "东城区", 39.9163, 116.3972},
            {"王府井", "北京市", "东城区", 39.9149, 116.4110},
            {"颐和园", "北京市", "海淀区", 39.9999, 116.2755},
            {"北京大学", "北京市", "海淀区", 39.9869, 116.3059},
            {"国家体育场", "北京市", "朝阳区", 39.9929, 116.3965},
            {"北京西站", "北京市", "丰台区", 39.8949, 116.3220},
            {"天坛公园", "北京市", "东城区", 39.8822, 116.4066},
            {"外滩", "上海市", "黄浦区", 31.2400, 121.4900},
            {"东方明珠", "上海市", "浦东新区", 31.2397, 121.4998},
            {"上海虹桥站", "上海市", "闵行区", 31.1941, 121.3200},
            {"广州塔", "广州市", "海珠区", 23.1066, 113.3245},
            {"深圳湾公园", "深圳市", "南山区", 22.5190, 113.9510},
            {"西湖", "杭州市", "西湖区", 30.2460, 120.1500},
            {"宽窄巷子", "成都市", "青羊区", 30.6700, 104.0550},
            {"大雁塔", "西安市", "雁塔区", 34.2190, 108.9640},
            {"夫子庙", "南京市", "秦淮区", 32.0200, 118.7880},
            {"黄鹤楼", "武汉市", "武昌区", 30.5450, 114.3020},
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        if (option == null || TextUtils.isEmpty(option.keyword)) {
            return false;
        }
        final OnGetSuggestionResultListener target = listener;
        final SuggestionResult result = new SuggestionResult(find(option));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onGetSuggestionResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The keyword is matched case-insensitively against place names on the calling thread, while
     * the SDK sends it to Baidu's online suggestion service.
     */
    private static List<SuggestionResult.SuggestionInfo> find(final SuggestionSearchOption option) {
        String keyword = option.keyword.trim().toLowerCase();
        List<SuggestionResult.SuggestionInfo> found = new ArrayList<SuggestionResult.SuggestionInfo>();
        for (Object[] place : PLACES) {
            if (((String) place[0]).toLowerCase().contains(keyword)) {
                SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                info.key = (String) place[0];
                info.city = (String) place[1];
                info.district = (String) place[2];
                info.pt = new LatLng((Double) place[3], (Double) place[4]);
                found.add(info);
            }
        }
        Collections.sort(found, new Comparator<SuggestionResult.SuggestionInfo>() {
            @Override
            public int compare(SuggestionResult.SuggestionInfo a, SuggestionResult.SuggestionInfo b) {
                int byCity = Boolean.compare(!inCity(a, option.city), !inCity(b, option.city));
                if (byCity != 0 || option.location == null) {
                    return byCity;
                }
                return Double.compare(distance(a.pt, option.location), distance(b.pt, option.location));
            }
        });
        return found;
    }

    private static boolean inCity(SuggestionResult.SuggestionInfo info, String city) {
        return !TextUtils.isEmpty(city) && (info.city.startsWith(city) || city.startsWith(info.city));
    }

    private static double distance(LatLng a, LatLng b) {
        double dLat = a.latitude - b.latitude;
        double dLng = (a.longitude - b.longitude) * Math.cos(Math.toRadians(b.latitude));
        return dLat * dLat + dLng * dLng;
    }
}
