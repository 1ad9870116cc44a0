/*
 * Reads, writes and deletes location records in one SQLite table, selecting rows by a device
 * address and an integer record type. Each method opens a database from the DBHelper built in the
 * constructor and closes it before returning, so no connection stays open between calls. queryAll
 * and queryForAddress map rows into PointLocation objects newest first. insert and update turn a
 * PointLocation back into column values, parsing its latitude and longitude strings as doubles.
 */
package com.dorlatix.packetloss.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlatix.packetloss.control.DBHelper;
import com.dorlatix.packetloss.entity.PointLocation;

import java.util.ArrayList;
import java.util.List;

public class LocationDBUtils {

	/**
	 * Created once per instance; supplies a readable or writable database to each call.
	 */
	private DBHelper helper;

	public LocationDBUtils(Context context) {
		helper = new DBHelper(context);
	}

	/**
	 * 把对以设备的数据库数据全部查询出
	 * 
	 * @param recordType
	 *            记录类型
	 * @return
	 */
	public List<PointLocation> queryAll(int recordType) {
		SQLiteDatabase rd = helper.getReadableDatabase();
		// Rows are ordered by _id descending, so the most recently inserted record comes first.
		Cursor query = rd.query(DBHelper.TABLE_NAME_BLE_DISCONNECT_LOCATION, null, "recordtype=?",
				new String[] { String.valueOf(recordType) }, null, null, "_id desc");
		// Stays null only if the cursor is null; a query with no matching rows gives an empty
		// list.
		List<PointLocation> mLostLocations = null;
		if (query != null) {
			mLostLocations = new ArrayList<PointLocation>();
			while (query.moveToNext()) {
				PointLocation mLostLocation = new PointLocation();
				// Columns are looked up by name on each row; latitude and longitude are read back
				// as strings even though insert stores them as doubles.
				mLostLocation.setDeviceMacAddress(query.getString(query.getColumnIndex("device_address")));
				mLostLocation.setLostAddress(query.getString(query.getColumnIndex("device_lost_address")));
				mLostLocation.setLostLatitude(query.getString(query.getColumnIndex("device_lost_latitude")));
				mLostLocation.setLostLongitude(query.getString(query.getColumnIndex("device_lost_longitude")));
				mLostLocation.setLostTime(query.getString(query.getColumnIndex("device_lost_time")));
				mLostLocation.setRecordType(query.getInt(query.getColumnIndex("recordtype")));
				mLostLocations.add(mLostLocation);
			}
			query.close();
		}
		rd.close();
		return mLostLocations;
	}

	/**
	 * 查询出这个设备MAC地址的数据
	 * 
	 * @param macAddress
	 *            设备的MAC地址
	 * @return 返回的是List，因为一个设备会有多次记录
	 */
	public List<PointLocation> queryForAddress(String macAddress, int recordType) {
		SQLiteDatabase rd = helper.getReadableDatabase();
		// Both arguments are bound as strings through the selection placeholders; the row mapping
		// is the same as in queryAll.
		Cursor query = rd.query(DBHelper.TABLE_NAME_BLE_DISCONNECT_LOCATION, null, "device_address=? and recordtype=?",
				new String[] { macAddress, String.valueOf(recordType) }, null, null, "_id desc");
		List<PointLocation> mLostLocations = null;
		if (query != null) {
			mLostLocations = new ArrayList<PointLocation>();
			while (query.moveToNext()) {
				PointLocation mLostLocation = new PointLocation();
				mLostLocation.setDeviceMacAddress(query.getString(query.getColumnIndex("device_address")));
				mLostLocation.setLostAddress(query.getString(query.getColumnIndex("device_lost_address")));
				mLostLocation.setLostLatitude(query.getString(query.getColumnIndex("device_lost_latitude")));
				mLostLocation.setLostLongitude(query.getString(query.getColumnIndex("device_lost_longitude")));
				mLostLocation.setLostTime(query.getString(query.getColumnIndex("device_lost_time")));
				mLostLocation.setRecordType(query.getInt(query.getColumnIndex("recordtype")));
				mLostLocations.add(mLostLocation);
			}
			query.close();
		}
		rd.close();
		return mLostLocations;
	}

	/**
	 * 删除该记录类型的全部数据
	 * 
	 * @param recordType
	 *            记录类型
	 */
	public void deleteAll(int recordType) {
		SQLiteDatabase rw = helper.getWritableDatabase();
		// Removes every row with this record type, whatever its device address.
		rw.delete(DBHelper.TABLE_NAME_BLE_DISCONNECT_LOCATION, "recordtype=?", new String[] { String.valueOf(recordType) });
		rw.close();
	}

	public boolean delete(String macAddress, int recordType) {
		SQLiteDatabase rw = helper.getWritableDatabase();
		// rw.delete returns the number of removed rows, so the method reports true when at least
		// one record for this address and type existed.
		int delete = rw.delete(DBHelper.TABLE_NAME_BLE_DISCONNECT_LOCATION, "device_address=? and recordtype=?",
				new String[] { macAddress, String.valueOf(recordType) });
		rw.close();
		System.out.println("----删除db device_address=" + delete);
		System.out.println("----删除db device_address address=" + macAddress);
		return delete > 0;
	}

	/**
	 * 插入一条新的位置记录
	 * 
	 * @param LostLocation
	 *            对象属性必须准过确
	 * @return
	 */
	public boolean insert(PointLocation LostLocation) {
		SQLiteDatabase rw = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("device_address", LostLocation.getDeviceMacAddress());
		values.put("device_lost_address", LostLocation.getLostAddress());
		// Double.valueOf throws on a null or non-numeric latitude or longitude, so such input
		// fails before any row is written.
		values.put("device_lost_latitude", Double.valueOf(LostLocation.getLostLatitude()));
		values.put("device_lost_longitude", Double.valueOf(LostLocation.getLostLongitude()));
		values.put("device_lost_time", LostLocation.getLostTime());
		values.put("recordtype", LostLocation.getRecordType());
		// SQLiteDatabase.insert returns -1 on failure, which becomes false here; no check is made
		// for an existing row with the same address and type, so use update to change one.
		long insert = rw.insert(DBHelper.TABLE_NAME_BLE_DISCONNECT_LOCATION, null, values);
		rw.close();
		return insert != -1;
	}

	/**
	 * 修改
	 * 
	 * @param LostLocation
	 *            对象属性必须准过确
	 * @return
	 */
	public boolean update(PointLocation LostLocation) {
		SQLiteDatabase rw = helper.getWritableDatabase();
		String deviceMacAddress = LostLocation.getDeviceMacAddress();
		int recordType = LostLocation.getRecordType();
		ContentValues values = new ContentValues();
		values.put("device_address", deviceMacAddress);
		values.put("device_lost_address", LostLocation.getLostAddress());
		values.put("device_lost_latitude", Double.valueOf(LostLocation.getLostLatitude()));
		values.put("device_lost_longitude", Double.valueOf(LostLocation.getLostLongitude()));
		values.put("device_lost_time", LostLocation.getLostTime());
		values.put("recordtype", recordType);
		// The row is matched by the object's own address and record type, so these two fields
		// select what changes rather than change it; every matching row gets the new values, and
		// false means no row matched.
		int update = rw.update(DBHelper.TABLE_NAME_BLE_DISCONNECT_LOCATION, values, "device_address=? and recordtype=?",
				new String[] { deviceMacAddress, String.valueOf(recordType) });
		rw.close();
		return update > 0;
	}

}
