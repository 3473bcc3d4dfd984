package com.velronia.commons.net.mail;

/**
 * An attachment given as bytes that is sent inline (Content-Disposition: inline), so an HTML body
 * can show it through "cid:" + its content ID.
 */
public class InlineAttachment {

	private String fileName;
	private String contentType;
	private String contentId;
	private byte[] data;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
