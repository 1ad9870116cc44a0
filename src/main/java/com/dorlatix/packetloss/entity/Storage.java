package com.dorlatix.packetloss.entity;

/**
 * An item of the lost-and-found box (retrieve.storage).
 */
public class Storage {
	private String id;
	private String description;
	/** 图片URL **/
	private String image;

	public Storage(String id, String description, String image) {
		this.id = id;
		this.description = description;
		this.image = image;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}
}
