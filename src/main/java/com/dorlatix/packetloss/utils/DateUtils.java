/*
 * Lazily created singleton with Calendar helpers for month length, weekday lookup, the current
 * date parts and two-digit padding. Each method builds a fresh Calendar in the default time zone,
 * so no state is shared apart from the instance.
 */
package com.dorlatix.packetloss.utils;

import java.util.Calendar;

public class DateUtils {

	public volatile static DateUtils instance = null;

	private DateUtils() {
	}

	public static DateUtils getInstance() {
		synchronized (DateUtils.class) {
			if (instance == null) {
				instance = new DateUtils();
			}
		}
		return instance;
	}

	// 获取某年某月有多少天
	public int getdays(int year, int month) {
		Calendar time = Calendar.getInstance();
		// Day 0 rolls back to the last day of the previous month, so the month argument here is
		// 1-based: month=2 gives February's length.
		time.set(year, month, 0);
		return time.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 获取指定月份1号的前一天是星期几
	 * 
	 * @param year
	 * @param month
	 * @return
	 */
	public int getWeek(int year, int month) {
		Calendar time = Calendar.getInstance();
		// month-1 with day 0 lands on the last day of the month before the 1-based month; the
		// result runs from 1 (Sunday) to 7 (Saturday).
		time.set(year, month - 1, 0);
		return time.get(Calendar.DAY_OF_WEEK);
	}

	public int getCurrentYear() {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		return mCalendar.get(Calendar.YEAR);
	}

	public int getCurrentMonth() {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		// Returns a 0-based month, unlike the 1-based input that getdays expects; add 1 before
		// passing it on.
		return mCalendar.get(Calendar.MONTH);
	}

	public int getCurrentDay() {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		return mCalendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 将数字转换为2位数字, e.g. 1==>"01",12==>"12"
	 * 
	 * @param count
	 * @return
	 */
	public String formatToTen(int count) {
		// Only values under 10 get a leading "0"; for example, 7 becomes "07" and 123 stays "123".
		return count < 10 ? "0" + count : count + "";
	}

}
