/*
 * Records where a device was when something happened: its MAC address, a text address,
 * coordinates, time and a record type. Latitude and longitude are kept as strings but are read
 * back as doubles.
 */
package com.dorlatix.packetloss.entity;

public class PointLocation {
	private String deviceMacAddress;
	/** 地址 **/
	private String lostAddress;
	/** 纬度 **/
	private String lostLatitude;
	/** 经度 **/
	private String lostLongitude;
	/** 时间 **/
	private String lostTime;
	/*** 记录类型: 0: 蓝牙断开 1:出家时间记录 2：上班时间记录*/
	private int recordType;
	
	public int getRecordType() {
		return recordType;
	}

	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}

	public String getLostTime() {
		return lostTime;
	}

	public void setLostTime(String lostTime) {
		this.lostTime = lostTime;
	}

	public PointLocation() {
	}

	/**
	 * Coordinates are turned into text with String.valueOf, e.g. 31.23 becomes "31.23", so the
	 * getters can parse them back.
	 */
	public PointLocation( String deviceMacAddress ,String lostAddress, double lostLatitude, double lostLongitude, String lostTime,  int recordType) {
		super();
		this.deviceMacAddress = deviceMacAddress;
		this.lostAddress = lostAddress;
		this.lostLatitude = String.valueOf(lostLatitude);
		this.lostLongitude = String.valueOf(lostLongitude);
		this.lostTime = lostTime;
		this.recordType = recordType;
	}

	public String getDeviceMacAddress() {
		return deviceMacAddress;
	}

	public void setDeviceMacAddress(String deviceMacAddress) {
		this.deviceMacAddress = deviceMacAddress;
	}

	public String getLostAddress() {
		return lostAddress;
	}

	public void setLostAddress(String lostAddress) {
		this.lostAddress = lostAddress;
	}

	/**
	 * Double.parseDouble throws NullPointerException if the latitude was never set and
	 * NumberFormatException for non-numeric text.
	 */
	public double getLostLatitude() {
		return Double.parseDouble(lostLatitude);
	}

	/**
	 * Unlike the constructor, this setter takes the text as given, so the getter succeeds only if
	 * it is a valid number.
	 */
	public void setLostLatitude(String lostLatitude) {
		this.lostLatitude = lostLatitude;
	}

	public double getLostLongitude() {
		return Double.parseDouble(lostLongitude);
	}

	public void setLostLongitude(String lostLongitude) {
		this.lostLongitude = lostLongitude;
	}

}
