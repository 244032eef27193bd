/*
 * Static helpers for the Theta camera flow: building the stitched-output file path from a task
 * timestamp, classifying Wi-Fi SSIDs by prefix, comparing a location's coordinates, and choosing a
 * socket factory bound to a Wi-Fi network. The methods share no state. buildStitchName takes its
 * directory from StorageManager and its name from formatTimestamp.
 */
package com.baidu.panocam.app.activity.theta.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.panocam.middleframe.location.LocationHelper;
import com.baidu.panocam.middleframe.util.StorageManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.SocketFactory;

public class ThetaHelper {

	public final static String buildStitchName(long taskId) {
		String taskDir = StorageManager.getInstance().getStitchedDir();
		String filename = taskDir + File.separator + formatTimestamp(taskId) + "theta.jpg";
		return filename;
	}

	private static String formatTimestamp(long taskId) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The pattern yyyy-MM-dd HH:mm:ss, with spaces, colons and dashes removed, leaves a
		// 14-digit yyyyMMddHHmmss string in the default time zone, so the file name sorts by
		// capture time.
		return sdf.format(new Date(taskId)).replace(" ", "").replace(":", "").replace("-", "");
	}

	public static boolean isThetaSsid(String SSID) {
		if (!TextUtils.isEmpty(SSID)) {
			// The prefix includes a leading double-quote character, so only quoted SSID strings
			// match and a bare THETA name returns false.
			return SSID.startsWith("\"THETA");
		} else {
			return false;
		}
	}

	public static boolean isThetaXnSsid(String ssid) {
		return isThetaSsid(ssid) && ssid.contains("THETAXN");
	}

	public static boolean isThetaXsSsid(String ssid) {
		return isThetaSsid(ssid) && ssid.contains("THETAXS") && ssid.contains("");
	}


	public static boolean isLocationChanged(LocationHelper.LocationInfo locationResultEntity) {
		return locationResultEntity.getLatitude() != locationResultEntity.getLongitude();
	}

	private static boolean isSamsungDevice() {
		return ((Build.BRAND != null && Build.BRAND.toLowerCase(Locale.ENGLISH).contains("samsung")) ||
				(Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.ENGLISH)
						.contains("samsung")));
	}


	public static SocketFactory getWifiSocketFactory(Context context) {
		SocketFactory socketFactory = SocketFactory.getDefault();
		// On API 21 or later, on devices not branded Samsung, every network is scanned and the
		// last one with Wi-Fi transport wins. Otherwise, or if no network has Wi-Fi, the default
		// factory is returned and sockets follow the system's default route.
		if (android.os.Build.VERSION.SDK_INT >= 21 && !isSamsungDevice()) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context
					.CONNECTIVITY_SERVICE);
			Network[] allNetwork = cm.getAllNetworks();
			for (Network network : allNetwork) {
				if (cm.getNetworkCapabilities(network).hasTransport(NetworkCapabilities
						.TRANSPORT_WIFI)) {
					socketFactory = network.getSocketFactory();
				}
			}
		}
		return socketFactory;
	}
}
