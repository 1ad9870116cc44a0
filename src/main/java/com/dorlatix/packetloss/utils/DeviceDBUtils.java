/*
 * Reads and writes the device table through DBHelper. Each method opens a database, runs a single
 * query, insert, update or delete, maps rows to Device by column name, and closes the database
 * again, so no connection is held between calls. Bind and lost states are stored as 1 or 0. insert
 * counts the rows first to cap the table's size.
 */
package com.dorlatix.packetloss.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlatix.packetloss.control.DBHelper;
import com.dorlatix.packetloss.entity.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceDBUtils {
	private DBHelper helper;

	public DeviceDBUtils(Context context) {
		helper = new DBHelper(context);
	}

	/**
	 * 返回数据库中已被添加过设备信息
	 * 
	 * @return 设备列表，游标为空时返回null
	 */
	public List<Device> queryAll() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(DBHelper.TABLE_NAME_DEVICE, null, null, null,
				null, null, null);
		// The list stays null only when the cursor is null; an empty table gives an empty list.
		List<Device> list = null;
		if (null != cursor) {
			list = new ArrayList<Device>();
			while (cursor.moveToNext()) {
				Device info = new Device();
				// Columns are read by literal names and by DBHelper constants alike; both must
				// name columns that exist in the table.
				info.setDeviceAddress(cursor.getString(cursor
						.getColumnIndex("device_address")));
				info.setDeviceBindUserNum(cursor.getString(cursor
						.getColumnIndex(DBHelper._DEVICE_BIND_USER_NUM)));
				info.setDeviceName(cursor.getString(cursor
						.getColumnIndex(DBHelper._DEVICE_NAME)));
				// Only a stored 1 reads as true; any other value means false.
				info.setDevicelostStatus(cursor.getInt(cursor
						.getColumnIndex("device_lost_status")) == 1);
				info.setDeviceBindStatus(cursor.getInt(cursor
						.getColumnIndex(DBHelper._DEVICE_BIND_STATUS)) == 1);
				list.add(info);
			}
			cursor.close();
		}
		db.close();
		return list;
	}
	
	/**
	 * Returns null when the address is null, when nothing matches or when an exception is caught;
	 * if several rows match, the last one wins.
	 */
	public Device queryHas(String device_address){
		Device info = null;
		if (device_address != null) {
			try {
				SQLiteDatabase db = helper.getReadableDatabase();
				Cursor cursor = db.query(DBHelper.TABLE_NAME_DEVICE, null, "device_address=?",
						new String[] { device_address }, null, null, null);
				if (null != cursor) {
					while (cursor.moveToNext()) {
						info = new Device();
						info.setDeviceAddress(cursor.getString(cursor
								.getColumnIndex("device_address")));
						info.setDeviceBindUserNum(cursor.getString(cursor
								.getColumnIndex(DBHelper._DEVICE_BIND_USER_NUM)));
						info.setDeviceName(cursor.getString(cursor
								.getColumnIndex(DBHelper._DEVICE_NAME)));
						info.setDevicelostStatus(cursor.getInt(cursor
								.getColumnIndex("device_lost_status")) == 1);
						info.setDeviceBindStatus(cursor.getInt(cursor
								.getColumnIndex(DBHelper._DEVICE_BIND_STATUS)) == 1);
					}
					cursor.close();
				}
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
	}
	
	// 通过账号查询设备
	public List<Device> queryForNumber(String device_bind_user_num) {
		// Maps rows in the same way as queryAll, but filters on the bound user number.
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(DBHelper.TABLE_NAME_DEVICE, null, "device_bind_user_num=?",
				new String[] { device_bind_user_num }, null, null, null);
		List<Device> deviceList = null;
		if (null != cursor) {
			deviceList = new ArrayList<Device>();
			while (cursor.moveToNext()) {
				Device info = new Device();
				info.setDeviceAddress(cursor.getString(cursor
						.getColumnIndex("device_address")));
				info.setDeviceBindUserNum(cursor.getString(cursor
						.getColumnIndex("device_bind_user_num")));
				info.setDeviceName(cursor.getString(cursor
						.getColumnIndex(DBHelper._DEVICE_NAME)));
				info.setDevicelostStatus(cursor.getInt(cursor
						.getColumnIndex("device_lost_status")) == 1);
				info.setDeviceBindStatus(cursor.getInt(cursor
						.getColumnIndex(DBHelper._DEVICE_BIND_STATUS)) == 1);
				deviceList.add(info);
			}
			cursor.close();
		}
		db.close();
		return deviceList;
	}

	/**
	 * 删除已经配对的数据库
	 */
	public void deleteAll() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// A null where clause removes every row.
		db.delete(DBHelper.TABLE_NAME_DEVICE, null, null);
		db.close();
	}

	/**
	 * 删除一条数据
	 * 
	 * @param device_address
	 * @return
	 */
	public boolean delete(String device_address) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Deletes from a table named by this literal rather than through
		// DBHelper.TABLE_NAME_DEVICE.
		int num = db.delete("devicelist", "device_address=?",
				new String[] { device_address });
		db.close();
		System.out.println("----删除db device="+num);
		System.out.println("----删除db device address="+device_address);
		// True when at least one row was removed; duplicate rows with this address are all
		// removed.
		return num > 0 ? true : false;

	}

	/**
	 * 插入一条数据，注意先查询再插入
	 * 
	 * @param info
	 * @return
	 */
	public boolean insert(Device info) {
		boolean result = false;
		List<Device> deviceList = queryAll();
		int size = deviceList.size();
		// The check runs before adding a row, so inserts go ahead while 0 to 5 rows exist: with 5
		// rows the insert makes 6, and with 6 rows it returns false.
		if (size > 5) {
			return result;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// device_lost_status is not written here; updatelost is what changes it.
		values.put(DBHelper._DEVICE_BIND_STATUS, info.isDeviceBindStatus() ? 1
				: 0);
		values.put("device_address", info.getDeviceAddress());
		values.put(DBHelper._DEVICE_BIND_USER_NUM, info.getDeviceBindUserNum());
		values.put(DBHelper._DEVICE_NAME, info.getDeviceName());
		// SQLiteDatabase.insert returns -1 on error, which becomes false.
		long num = db.insert(DBHelper.TABLE_NAME_DEVICE, null, values);
		db.close();
		result = num != -1 ? true : false;
		return result;
	}

	/**
	 * 更新一条数据
	 * 
	 * @param info
	 * @return
	 */
	public boolean update(Device info) {
		boolean result = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		String device_address = info.getDeviceAddress();
		ContentValues values = new ContentValues();
		String device_name = info.getDeviceName();
		// A null name is skipped so the stored name is kept; the other fields are always
		// overwritten, and a null user number is stored as NULL.
		if (null != device_name) {
			values.put(DBHelper._DEVICE_NAME, device_name);
		}
		values.put("device_address", info.getDeviceAddress());
		values.put(DBHelper._DEVICE_BIND_STATUS, info.isDeviceBindStatus() ? 1
				: 0);
		values.put(DBHelper._DEVICE_BIND_USER_NUM, info.getDeviceBindUserNum());
		int num = db.update(DBHelper.TABLE_NAME_DEVICE, values,
				"device_address=?", new String[] { device_address });
		db.close();
		// True when one or more rows matched the address.
		result = num > 0 ? true : false;
		return result;
	}
	
	/**
	 * 更新lost状态
	 * 
	 * @param address
	 * @param lost
	 * @return
	 */
	public boolean updatelost(String address,boolean lost) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Touches only the lost column, so the other fields stay as they are.
		values.put("device_lost_status", lost ? 1
				: 0);
		int num = db.update(DBHelper.TABLE_NAME_DEVICE, values,
				"device_address=?", new String[] { address });
		db.close();
		return num > 0 ? true : false;
	}

}
