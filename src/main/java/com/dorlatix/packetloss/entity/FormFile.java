package com.dorlatix.packetloss.entity;

/**
 * A file part of a multipart upload.
 */
public class FormFile {
	private String filePath;
	/** 表单字段名 **/
	private String fieldName;
	private String contentType;

	public FormFile(String filePath, String fieldName, String contentType) {
		this.filePath = filePath;
		this.fieldName = fieldName;
		this.contentType = contentType;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getContentType() {
		return contentType;
	}
}
