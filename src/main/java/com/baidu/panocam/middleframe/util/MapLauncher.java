/*
 * Opens a panorama in the map app through a custom-scheme URL when that app's package is
 * installed, and otherwise in a browser through a web URL built from the same ids. pid is the
 * required panorama id. A non-empty panoid switches both URLs to the inter panorama type with
 * panoid as iid, while a null or empty one gives the street type. If starting the app URL throws,
 * the web URL is tried on the same intent, and a toast is shown when that also fails.
 */
package com.baidu.panocam.middleframe.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.baidu.common.util.ToastUtil;

import java.util.List;

public class MapLauncher {
    /**
     * Returns an empty string when pid is null.
     */
    private static String buildAppUrl(String pid, String panoid) {
        StringBuffer sb = new StringBuffer();

        if (pid != null) {
            sb.append("baidumap://map/component?target=street_scape_page&comName=streetscape");
            sb.append("&pid="); sb.append(pid);
            sb.append("&panoid="); sb.append(pid);
            if (panoid != null && !panoid.isEmpty()) {
                sb.append("&iid="); sb.append(panoid);
                sb.append("&panotype=inter&from_source=share");
            } else {
                sb.append("&panotype=street&from_source=share");
            }
        }

        return sb.toString();
    }

    /**
     * With a panoid, the web URL's panoid parameter carries panoid; without one, pid takes its
     * place.
     */
    private static String buildWebUrl(String pid, String panoid) {
        StringBuffer sb = new StringBuffer();

        if (pid != null) {
            if (panoid != null && !panoid.isEmpty()) {
                sb.append("http://map.baidu.com/?panoid="); sb.append(panoid);
                sb.append("&panotype=inter&heading=0&pitch=0");
                sb.append("&pid="); sb.append(pid);
                sb.append("&iid="); sb.append(panoid);
            } else {
                sb.append("http://map.baidu.com/?panoid="); sb.append(pid);
                sb.append("&panotype=street&heading=0&pitch=0");
                sb.append("&pid="); sb.append(pid);
            }
        }

        return sb.toString();
    }

    public static void open(Context context, String pid, String panoid) {

        // context must be non-null before this call, since isMapInstalled uses it before any
        // check.
        if(!isMapInstalled(context)){
            Intent i = new Intent();
            i.setAction("android.intent.action.VIEW");
            String url = buildWebUrl(pid, panoid);
            Uri u = Uri.parse(url);
            i.setData(u);

            context.startActivity(i);

        }else{
            // Without a pid there is nothing to open, so the app branch returns without doing
            // anything.
            if (context == null || pid == null) {
                return;
            }

            Intent i = new Intent();
            i.setAction("android.intent.action.VIEW");
            String url = buildAppUrl(pid, panoid);
            Uri u = Uri.parse(url);
            i.setData(u);

            // If starting the app intent throws, for instance because no activity handles the
            // scheme, the web URL is tried instead.
            try {
                context.startActivity(i);
            } catch (Exception e) {
                u = Uri.parse(buildWebUrl(pid, panoid));
                i.setData(u);
                try {
                    context.startActivity(i);
                } catch (Exception e2) {
                    ToastUtil.show(context, "启动百度地图失败");
                }
            }
        }
    }

    /**
     * Scans the installed packages, including those flagged as uninstalled, for the map app's
     * package name and stops at the first match.
     */
    private static boolean isMapInstalled(Context c) {

        boolean flag = false;
        // 获取系统中应用程序的管理器
        PackageManager pManager = c.getPackageManager();

        // 查询系统中的应用，判断是否安装了百度地图
        List<PackageInfo> pakageinfos = pManager
                .getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

        for (PackageInfo pInfo : pakageinfos) {
            if (pInfo.packageName.equals("com.baidu.BaiduMap")) {
                flag = true;
                break;
            } else {
                flag = false;
            }
        }
        return flag;
    }
}
