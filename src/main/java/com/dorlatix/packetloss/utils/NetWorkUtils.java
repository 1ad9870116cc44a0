/*
 * Two checks against system services, each of which answers false when the service is missing.
 */
package com.dorlatix.packetloss.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetWorkUtils {

	/**
	 * @return true when Wi-Fi is switched on
	 */
	public static boolean isWifiEnabled(Context context) {
		// The Wi-Fi service is fetched through the application context.
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm != null && wm.isWifiEnabled();
	}

	/**
	 * @return true when some network is connected
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// With no active network the result is null, which counts as unavailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
