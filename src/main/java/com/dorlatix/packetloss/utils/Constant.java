/*
 * Holds shared constants and no logic. These are the broadcast action strings for GATT state, data
 * and "try" commands, record-type codes, RSSI thresholds, a storage key, a name prefix, and server
 * endpoint URLs. Each URL picks its operation through a service query parameter.
 */
package com.dorlatix.packetloss.utils;

public class Constant {
	// 蓝牙连接
	public static final String ACTION_GATT_CONNECTED = "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_CONNECTED";
	/**
	 * Intent filters match action strings by exact equality, so a change must reach every sender
	 * and receiver.
	 */
	public static final String ACTION_GATT_DISCONNECTED = "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_GATT_RSSI = "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_RSSI";

	// 蓝牙连接中
	public static final String ACTION_GATT_CONNECTING = "com.dorlatix.packetloss.bluetooth.le.ACTION_GATT_CONNECTING";

	/**
	 * Shares the bluetooth.le namespace with the GATT actions, while the data and "try" actions
	 * below use intent.action.
	 */
	public static final String ACTION_GETDEVICEVERSION = "com.dorlatix.packetloss.bluetooth.le.ACTION_GETDEVICEVERSION";

	public static final String ACTION_READDEVICEVERSION = "com.dorlatix.packetloss.bluetooth.le.ACTION_READDEVICEVERSION";

	// 读取数据结果
	public static final String ACTION_GATT_DATA_RESULT = "com.dorlatix.packetloss.intent.action.ACTION_GATT_DATA_RESULT";

	// 报警距离变化
	public static final String ACTION_ALERT_RSSI_CHANGE = "com.dorlatix.packetloss.intent.action.ACTION_ALERT_RSSI_CHANGE";

	// 关闭程序
	public static final String ACTION_KILL_SERVICE = "com.dorlatix.packetloss.bluetooth.le.ACTION_KILL_SERVICE";

	// ---------------------触发同步
	public static final String BROADCAST_TRY_CONNECTED = "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_CONNECTED";
	/**
	 * Receivers see only the string value, so each value must stay unique among the actions.
	 */
	public static final String BROADCAST_TRY_DISCONNECTED = "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_DISCONNECTED";
	public static final String BROADCAST_TRY_REMOVE_RELINK = "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_REMOVE_RELINK";
	public static final String BROADCAST_TRY_READ = "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_READ";
	public static final String BROADCAST_TRY_WRITE = "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE";
	public static final String BROADCAST_TRY_WRITE_ZZ = "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_WRITE_ZZ";
	/**
	 * The value reads BROADCAST_TRY_MAIN_SYNC_DONE, unlike the constant's name; go by the value
	 * when filtering or logging.
	 */
	public static final String ACTION_MAIN_SYNC_DONE = "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_MAIN_SYNC_DONE";
	/**
	 * Its value, BROADCAST_TRY_SYNC_DONE, differs from the one above only by the MAIN part, which
	 * keeps the two broadcasts apart.
	 */
	public static final String ACTION_SETTING_SYNC_DONE = "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_SYNC_DONE";
	public static final String ACTION_SETTING_SYNC_START = "com.dorlatix.packetloss.intent.action.BROADCAST_TRY_SYNC_START";
	public static final String ACTION_ASYNC_SEND_PRINT_POINT = "com.dorlatix.packetloss.intent.action.ACTION_ASYNC_SEND_PRINT_POINT";

	/**
	 * Record-type codes are 0 and 1 and must not collide.
	 */
	public final static int RECORDTYPE_BLE_DISCONNECT = 0;// 蓝牙断开
	public final static int RECORDTYPE_BLE_PRINT_POINT = 1;// 蓝牙打印点轨迹

	// 信号距离阈值
	public final static int RSSI_MAX_D1 = 25;
	public final static int RSSI_MAX_D2 = 25;
	public final static int RSSI_MAX_D3 = 25;

	/**
	 * Zero, which is below each RSSI_MAX value.
	 */
	public final static int RSSI_CLOSE = 0;

	/**
	 * Used as a plain key string, so its exact spelling must match wherever it is read back.
	 */
	public final static String KEY_BLEDISCONNECTLOCATION = "BleDisConnectLocation";

	/**
	 * Ends in "-" so that a suffix can be appended, giving "saveuserimage-" followed by that
	 * suffix.
	 */
	public static final String SAVEUSERIMAGE = "saveuserimage-";

	/**
	 * Every URL shares this host and port and differs only in its service parameter, so moving the
	 * server means editing each line.
	 */
	public static final String URL_GETDEVICE = "https://203.0.113.10:9527?service=user.getdevice";
	public static final String URL_REPORTSEARCH = "https://203.0.113.10:9527?service=retrieve.reportsearch";
	public static final String URL_CANCELSEARCH = "https://203.0.113.10:9527?service=retrieve.cancelsearch";
	public static final String URL_SCANNING = "https://203.0.113.10:9527?service=retrieve.scanning";
	public static final String URL_SEARCHPROCESS = "https://203.0.113.10:9527?service=retrieve.searchprocess";
	public static final String URL_STORAGE = "https://203.0.113.10:9527?service=retrieve.storage";
	public static final String URL_UPLOADSTORAGE = "https://203.0.113.10:9527?service=retrieve.uploadstorage";
	public static final String URL_PRODUCTSHOW = "https://203.0.113.10:9527?service=user.productshow";
	public static final String URL_GETINFO = "https://203.0.113.10:9527?service=user.getinfo";
	public static final String URL_SETINFO = "https://203.0.113.10:9527?service=user.setinfo";
	public static final String URL_UNBINDDEVICE = "https://203.0.113.10:9527?service=user.unbinddevice";
	/**
	 * One of two URLs with "/" before the query; an HTTP request treats an empty path as the root,
	 * so both forms reach the same path.
	 */
	public static final String URL_GETALARMTRACK = "https://203.0.113.10:9527/?service=retrieve.getalarmtrack";
	public static final String URL_SETAVATAR = "https://203.0.113.10:9527?service=user.avatar";
	public static final String URL_GETUPDATEVERSION = "https://203.0.113.10:9527/?service=user.getupdateversion";
	public static final String URL_RESETPASSWORD = "https://203.0.113.10:9527?service=user.resetpassword";
	public static final String URL_LOGIN = "https://203.0.113.10:9527?service=user.login";
	public static final String URL_SENDRESETCODE = "https://203.0.113.10:9527?service=user.sendresetcode";
	public static final String URL_CHANGEPASSWORD = "https://203.0.113.10:9527?service=user.changepassword";
	public static final String URL_REPORTALARM = "https://203.0.113.10:9527?service=retrieve.reportalarm";
	public static final String URL_FEEDBACK = "https://203.0.113.10:9527?service=user.feedback";

}
