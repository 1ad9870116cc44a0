package com.dorlatix.packetloss.utils;

import android.util.Log;

/**
 * Logging through android.util.Log. Null messages are logged as "null" (Log rejects null).
 */
public class DebugLog {
	private static final String TAG = "packetloss";
	private static final String TAG_PRINT = "packetloss-ble";

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	/**
	 * Connection events of the Bluetooth service (connected, disconnected, RSSI).
	 */
	public void print(String msg) {
		Log.i(TAG_PRINT, String.valueOf(msg));
	}

	/**
	 * Marks the end of the service's log.
	 */
	public void printDone() {
		Log.i(TAG_PRINT, "done");
	}
}
