/*
 * Keeps a local SQLite log of user locations through DBHelper and reads it back. Reads and deletes
 * use a seven-day window that ends at the newest stored user_system_time. The system clock is used
 * only when getMaxUpdateTime returns -1. For that reason queryAll and deleteBy7Day call
 * getMaxUpdateTime before opening their own database handle.
 */
package com.dorlatix.packetloss.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlatix.packetloss.control.DBHelper;
import com.dorlatix.packetloss.entity.UserLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户位置记录的本地管理
 *
 */
public class UserLocationDBUtils {

    private DBHelper helper;

    public UserLocationDBUtils(Context context) {
        super();
        helper = new DBHelper(context);
    }

    /**
     * 获取一周以前的毫秒时间
     *
     * @param time
     * @return
     */
    private long getLast7Day(long time) {
        // The product is 604,800,000 ms, which fits in an int, so it does not overflow before it
        // is subtracted from the long. For example, 1,000,000,000,000 becomes 999,395,200,000.
        return time - 1000 * 60 * 60 * 24 * 7;
    }

    public List<UserLocation> queryAll() {
        long maxUpdateTime = getMaxUpdateTime();
        SQLiteDatabase db = helper.getReadableDatabase();
        // A result of -1 means the table is empty or the newest time could not be read or parsed.
        // In that case the window ends at the current time.
        if (maxUpdateTime == -1) {
            maxUpdateTime = System.currentTimeMillis();
        }
        long last7Day = getLast7Day(maxUpdateTime);
        List<UserLocation> list = null;
        try {
            String sql = "select * from table_name_user_location where user_system_time>" + last7Day;
            Cursor cursor = db.rawQuery(
                    sql, null);
            // When no rows match, the method returns an empty list. It returns null only when an
            // exception is caught below.
            if (cursor != null) {
                list = new ArrayList<UserLocation>();
                while (cursor.moveToNext()) {
                    UserLocation mUserLocation = new UserLocation();
                    mUserLocation.setUserAddress(cursor.getString(cursor
                            .getColumnIndex("user_address")));
                    mUserLocation.setUserSystemTime(cursor.getString(cursor
                            .getColumnIndex("user_system_time")));
                    mUserLocation.setUserLatitude(cursor.getString(cursor
                            .getColumnIndex("user_latitude")));
                    mUserLocation.setUserLongitude(cursor.getString(cursor
                            .getColumnIndex("user_longitude")));
                    mUserLocation.setTimeType(cursor.getInt(cursor
                            .getColumnIndex("timetype")));
                    list.add(mUserLocation);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            db.close();
            return null;
        }
        return list;


    }

    /**
     * 根据系统时间查询最新信息
     */
    public long getMaxUpdateTime() {
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // Rows are sorted newest first, so the loop returns on its first row. An empty result
            // drops through to -1. A time that is not numeric makes parseLong throw, which is
            // caught, and the method also returns -1.
            Cursor cursor = db.rawQuery("select user_system_time from table_name_user_location order by user_system_time desc", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long time = Long.parseLong(cursor.getString(cursor
                            .getColumnIndex("user_system_time")));
                    cursor.close();
                    db.close();
                    return time;
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("printStackTrace:" + e.toString());
        }
        return -1;
    }

    /**
     * 删除所有
     */
    public void deleteAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Passing null for both whereClause and whereArgs removes every row in the table.
        db.delete(DBHelper.TABLE_NAME_USER_LOCATION, null, null);
        db.close();
    }

    /**
     * 删除一周以前的本地数据
     */
    public void deleteBy7Day() {
        // Only rows older than seven days before the newest record are deleted, so the last week
        // of stored data survives even if it is far in the past.
        long maxUpdateTime = getMaxUpdateTime();
        if (maxUpdateTime == -1) {
            maxUpdateTime = System.currentTimeMillis();
        }
        long last7Day = getLast7Day(maxUpdateTime);
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "delete from table_name_user_location where user_system_time<" + last7Day;
        db.execSQL(sql);
        db.close();
    }

    /**
     * 插入一条最新信息
     *
     * @param mUserLocation
     * @return false表示更新失败
     */
    public boolean insert(UserLocation mUserLocation) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("user_address", mUserLocation.getUserAddress());
        // Latitude and longitude are parsed into Doubles before storing. Text that is not a number
        // throws here, before any row is written.
        values.put("user_latitude", Double.valueOf(mUserLocation.getUserLatitude()));
        values.put("user_longitude", Double.valueOf(mUserLocation.getUserLongitude()));
        values.put("user_system_time", mUserLocation.getUserSystemTime());
        values.put("timetype", mUserLocation.getTimeType());
        long insert = db.insert(DBHelper.TABLE_NAME_USER_LOCATION, null, values);
        db.close();
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, so only -1 maps to
        // false.
        if (insert == -1) {
            return false;
        }
        return true;
    }
}
