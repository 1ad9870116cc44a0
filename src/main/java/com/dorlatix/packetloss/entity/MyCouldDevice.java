package com.dorlatix.packetloss.entity;

/**
 * A tag bound to the user on the server (user.getdevice).
 */
public class MyCouldDevice {
	/** 设备MAC **/
	private String deviceid;
	/** 1: 正常 2: 寻找中 3: 已寻回 **/
	private String status;
	private String deviceName;

	public MyCouldDevice(String deviceid, String status, String deviceName) {
		this.deviceid = deviceid;
		this.status = status;
		this.deviceName = deviceName;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public String getStatus() {
		return status;
	}

	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public String toString() {
		return "MyCouldDevice [deviceid=" + deviceid + ", status=" + status + ", deviceName=" + deviceName + "]";
	}
}
