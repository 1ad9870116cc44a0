/*
 * Holds one device row: id, address, name, bound-user count kept as text, and bind and lost flags
 * as booleans. The accessors copy fields in and out and validate nothing; the record can be
 * serialized as a whole.
 */
package com.dorlatix.packetloss.entity;

import java.io.Serializable;

public class Device implements Serializable {
	/**
	 * A fixed UID lets Java serialization accept stored instances without deriving one from the
	 * class shape.
	 */
	private static final long serialVersionUID = 1L;
	// 数据库数据列
	private int id;
	private String deviceAddress;
	private String deviceName;
	private String deviceBindUserNum;
	/**
	 * The devicelist column for this is an integer, but this class holds a boolean and does no
	 * conversion itself.
	 */
	private boolean deviceBindStatus;

	private boolean devicelostStatus;

	/**
	 * Leaves id at 0, every string null and both flags false.
	 */
	public Device() {
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	/**
	 * devicelostStatus stays false and id stays 0 here.
	 */
	public Device(String deviceAddress, String deviceName, String deviceBindUserNum, boolean deviceBindStatus) {
		this.deviceAddress = deviceAddress;
		this.deviceName = deviceName;
		this.deviceBindUserNum = deviceBindUserNum;
		this.deviceBindStatus = deviceBindStatus;
	}

	/**
	 * Same as the four-argument form but also sets the lost flag; id is still 0.
	 */
	public Device(String deviceAddress, String deviceName, String deviceBindUserNum, boolean deviceBindStatus,
			boolean devicelostStatus) {
		super();
		this.deviceAddress = deviceAddress;
		this.deviceName = deviceName;
		this.deviceBindUserNum = deviceBindUserNum;
		this.deviceBindStatus = deviceBindStatus;
		this.devicelostStatus = devicelostStatus;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceBindUserNum() {
		return deviceBindUserNum;
	}

	public void setDeviceBindUserNum(String deviceBindUserNum) {
		this.deviceBindUserNum = deviceBindUserNum;
	}

	public boolean isDeviceBindStatus() {
		return deviceBindStatus;
	}

	public void setDeviceBindStatus(boolean deviceBindStatus) {
		this.deviceBindStatus = deviceBindStatus;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Static accessor for the serialization constant; it never changes.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public boolean isDevicelostStatus() {
		return devicelostStatus;
	}

	public void setDevicelostStatus(boolean devicelostStatus) {
		this.devicelostStatus = devicelostStatus;
	}

}
