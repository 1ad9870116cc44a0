package com.dorlatix.packetloss.entity;

/**
 * Where a searched tag was seen (retrieve.searchprocess).
 */
public class Process {
	private String longitude;
	private String latitude;
	private String scanTime;

	public Process(String longitude, String latitude, String scanTime) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.scanTime = scanTime;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}
}
