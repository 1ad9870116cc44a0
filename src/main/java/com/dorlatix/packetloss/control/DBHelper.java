/*
 * Creates the app's SQLite database, named "device" at version 1, with three tables: bound
 * devices, places recorded when a Bluetooth tag disconnects, and periodic phone locations.
 * SQLiteOpenHelper calls onCreate only on first open, when no database file exists. The public
 * static names let other code build queries against the same tables.
 */
package com.dorlatix.packetloss.control;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static String DATABASES_NAME = "device";
	private static int version = 1;

	/**
	 * 表名
	 */
	public static String TABLE_NAME_DEVICE = "devicelist";
	/**
	 * 存AA:BB:CC:DD:EE 标签再断开蓝牙时手机所在的 位置表名
	 */
	public static String TABLE_NAME_BLE_DISCONNECT_LOCATION = "table_name_ble_disconnect_location";
	/**
	 * 手机所在的 位置表名,即上报的基站经纬度
	 */
	public static String TABLE_NAME_USER_LOCATION = "table_name_user_location";
	/**
	 * 公共列名
	 */
	public static String _ID = "_id";
	/**
	 * 蓝牙名
	 */
	public static String _DEVICE_NAME = "device_name";
    /**
     * MAC地址
     */
    public static String _DEVICE_MAC = "device_address";
	/**
	 * device绑定的用户数
	 */
	public static String _DEVICE_BIND_USER_NUM = "device_bind_user_num";
	/**
	 * device绑定状态
	 */
	public static String _DEVICE_BIND_STATUS = "device_bind_status";

	public DBHelper(Context context) {
		// onUpgrade is empty, so raising version alone runs no migration and leaves existing
		// tables as they are.
		super(context, DATABASES_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The lost-status column is written as the literal device_lost_status, not through a
		// constant like the other columns.
		String create_devicelist = "create table " + TABLE_NAME_DEVICE + " (" + _ID
				+ " integer primary key autoincrement," + _DEVICE_NAME + " text ," + _DEVICE_MAC + " text,"+ _DEVICE_BIND_USER_NUM
				+ " text," +  _DEVICE_BIND_STATUS + " integer,device_lost_status integer);";

		// Coordinates and times are stored as text; the entity classes convert them with
		// String.valueOf and Double.parseDouble.
		String create_table_ble_disconnect_location = "create table " + TABLE_NAME_BLE_DISCONNECT_LOCATION
				+ " (_id integer primary key autoincrement,device_address text,device_lost_address text,device_lost_latitude text,device_lost_longitude text,device_lost_time text,recordtype integer);";
		String create_table_user_location = "create table " + TABLE_NAME_USER_LOCATION
				+ " (_id integer primary key autoincrement,user_address text,user_latitude text,user_longitude text,user_system_time text,timetype integer);";

		// SQLiteOpenHelper runs onCreate inside a transaction, so if any of these statements
		// throws, none of the three tables is kept.
		db.execSQL(create_devicelist);
		db.execSQL(create_table_ble_disconnect_location);
		db.execSQL(create_table_user_location);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
