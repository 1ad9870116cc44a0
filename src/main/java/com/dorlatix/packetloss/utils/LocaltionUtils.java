/*
 * Checks whether the current clock time falls inside an hour-minute window, and ranks location
 * records by how often each address appears. Times are compared as HHMM integers built by
 * toTimeInteger, which both window checks apply to the current hour and minute. sort groups
 * records by address into counts ordered highest first, and printList logs that ranked list.
 */
package com.dorlatix.packetloss.utils;

import com.dorlatix.packetloss.entity.UserLocation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LocaltionUtils {

	/**
	 * 获得当前时间是否在某个区间
	 * 
	 * @param inHomeHousr
	 * @param inHomeMin
	 * @param outHomeHousr
	 * @param outHomeMin
	 * @return
	 */
	public static boolean equalsHomeTime(int inHomeHousr, int inHomeMin, int outHomeHousr, int outHomeMin) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int m = calendar.get(Calendar.MINUTE);
		int timeSys = toTimeInteger(h, m);
		int timeInHome = toTimeInteger(inHomeHousr, inHomeMin);
		int timeOutHome = toTimeInteger(outHomeHousr, outHomeMin);
		// Both ends are inclusive and compared as plain numbers within one day, so with bounds
		// 8:00 and 17:30 the check holds from 800 through 1730.
		return timeSys >= timeInHome && timeSys <= timeOutHome;
	}

	/**
	 * 将时间转为 Integer
	 * 
	 * @param h
	 * @param m
	 * @return
	 */
	public static int toTimeInteger(int h, int m) {
		// Zero-padding the minute to two digits keeps the numbers ordered like the times: 8:05
		// gives "0805", parsed to 805, and 23:59 gives 2359.
		return Integer.parseInt(String.format("%02d%02d", h, m));
	}

	/**
	 * 获得当前时间是否在某个区间
	 * 
	 * @param inWorkHousr
	 * @param inWorkMin
	 * @param outWorkHousr
	 * @param outWorkMin
	 * @return
	 */
	public static boolean equalsWorkTime(int inWorkHousr, int inWorkMin, int outWorkHousr, int outWorkMin) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int m = calendar.get(Calendar.MINUTE);
		int timeSys = toTimeInteger(h, m);
		int timeInWork = toTimeInteger(inWorkHousr, inWorkMin);
		int timeOutWork = toTimeInteger(outWorkHousr, outWorkMin);
		// Same inclusive HHMM comparison as equalsHomeTime, using the work bounds.
		return timeSys >= timeInWork && timeSys <= timeOutWork;
	}

	public static void printList(LinkedList<Map.Entry<String, Object[]>> list) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// The try wraps the whole loop, so the first entry whose time string does not parse as
			// a long ends the logging of every later entry.
			for (Map.Entry<String, Object[]> e : list) {
				Object[] obj = e.getValue();
				UserLocation u = (UserLocation) obj[1];
				DebugLog.e("在:" + e.getKey() + " 有 " + (Integer) obj[0] + "次," + "Latitude=" + u.getUserLatitude() + ","
						+ "Longitude=" + u.getUserLongitude() + ",时间:" + dateFormat.format(new Date(Long.parseLong(u.getUserSystemTime()))));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static LinkedList<Map.Entry<String, Object[]>> sort(List<UserLocation> uList) {
		// TreeMap keeps addresses in key order; each value is {count, latest UserLocation seen for
		// that address in list order}.
		TreeMap<String, Object[]> map = new TreeMap<String, Object[]>();
		DebugLog.e("数量=" + uList.size());
		for (int i = 0; i < uList.size(); i++) {
			UserLocation userLocation = uList.get(i);
			String key = userLocation.getUserAddress();
			// Records with a null or empty address are left out of the counts.
			if (key == null || key.length() == 0)
				continue;
			if (map.containsKey(key)) {
				int v = (Integer) map.get(key)[0];
				// A repeated address replaces the stored record with the later one and adds one to
				// the count, so addresses A, B, A give A -> {2, third record} and B -> {1, second
				// record}.
				map.put(key, new Object[] { v + 1, userLocation });
			} else
				map.put(key, new Object[] { 1, userLocation });
		}
		LinkedList<Map.Entry<String, Object[]>> list = new LinkedList<Map.Entry<String, Object[]>>(map.entrySet());
		// Sorts by count, highest first; Collections.sort is stable, so addresses with equal
		// counts stay in the TreeMap's key order.
		Collections.sort(list, new Comparator<Map.Entry<String, Object[]>>() {
			@Override
			public int compare(Map.Entry<String, Object[]> o1, Map.Entry<String, Object[]> o2) {
				return (Integer) o2.getValue()[0] - (Integer) o1.getValue()[0];
			}
		});
		return list;
	}


}
