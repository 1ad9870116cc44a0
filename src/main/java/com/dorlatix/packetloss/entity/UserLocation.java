/*
 * Holds one phone location report: address, latitude and longitude as strings, the report time,
 * and a code for the time of day. The constructor converts coordinates to text and the getters
 * parse them back to doubles.
 */
package com.dorlatix.packetloss.entity;

public class UserLocation {

		/** 地址 **/
		private String userAddress;
		/** 纬度 **/
		private String userLatitude;
		/** 经度 **/
		private String userLongitude;
		/** 用户上报的系统时间 **/
		private String userSystemTime;
		/** 记录时间合不适合记录 **/
		private int timeType;
		
		
		public UserLocation() {
		}

		/**
		 * userSystemTime is passed as milliseconds since the epoch in text form by
		 * GaodeMapService.
		 */
		public UserLocation(String userAddress, double userLatitude, double userLongitude, String userSystemTime, int timeType) {
			super();
			this.userAddress = userAddress;
			this.userLatitude = String.valueOf(userLatitude);
			this.userLongitude =  String.valueOf(userLongitude);
			this.userSystemTime = userSystemTime;
			this.timeType = timeType;
		}

		

		public String getUserAddress() {
			return userAddress;
		}

		@Override
		public String toString() {
			// Prints the raw coordinate strings, so it works even when they are not valid numbers.
			return "UserLocation [userAddress=" + userAddress + ", userLatitude=" + userLatitude + ", userLongitude=" + userLongitude + ", userSystemTime=" + userSystemTime + ", timeType=" + timeType + "]";
		}

		public void setUserAddress(String userAddress) {
			this.userAddress = userAddress;
		}

		/**
		 * Parses on every call and throws NullPointerException if no latitude was set.
		 */
		public double getUserLatitude() {
			return Double.parseDouble(userLatitude);
		}

		public void setUserLatitude(String userLatitude) {
			this.userLatitude = userLatitude;
		}

		public double getUserLongitude() {
			return Double.parseDouble(userLongitude);
		}

		public void setUserLongitude(String userLongitude) {
			this.userLongitude = userLongitude;
		}

		public String getUserSystemTime() {
			return userSystemTime;
		}

		public void setUserSystemTime(String userSystemTime) {
			this.userSystemTime = userSystemTime;
		}

		public int getTimeType() {
			return timeType;
		}

		public void setTimeType(int timeType) {
			this.timeType = timeType;
		}
		

}
