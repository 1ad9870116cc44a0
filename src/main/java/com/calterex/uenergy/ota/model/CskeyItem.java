package com.calterex.uenergy.ota.model;

/**
 * One CS key: where it lies in the image (offset and length in bytes) and its value.
 */
public class CskeyItem {
	public String name;
	public int id;
	public int offset;
	public int length;
	public byte[] value;

	public CskeyItem(String name, int id, int offset, int length) {
		this.name = name;
		this.id = id;
		this.offset = offset;
		this.length = length;
		this.value = new byte[length];
	}
}
