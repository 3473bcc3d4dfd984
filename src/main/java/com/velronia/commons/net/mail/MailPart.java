package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * One MIME part of an email, as JavaMailWrapper.getBodyParts splits a message: the text (or the
 * bytes) of the part with its content type, file name, content ID and transfer encoding, and the
 * javax.mail Part it was read from.
 */
public class MailPart {

	/** Type of a text/html part. Plain text parts have type 0. */
	public static final int TYPE_HTML = 1;
	/** Type of a part that is not text; its content is kept as bytes. */
	public static final int TYPE_BINARY = 2;
	/** Type of a part found inside a multipart/alternative. */
	public static final int TYPE_ALTERNATIVE = 3;
	/** Part type of a section of a multipart body (a part that has an enclosing boundary). */
	public static final int MULTIPART_SECTION = 1;

	private int type;
	private String text;
	private String partId;
	private byte[] bytes;
	private String contentType;
	private String fileName;
	private String contentId;
	private String transferEncoding;
	private String boundary;
	private boolean base64Encoded;
	private Part part;
	private Part attachmentPart;

	/**
	 * @param type 0, TYPE_HTML, TYPE_BINARY or TYPE_ALTERNATIVE
	 * @param text text of the part
	 * @param partId section number of the part, e.g. 1.2
	 */
	public MailPart(int type, String text, String partId) {
		this.type = type;
		this.text = text;
		this.partId = partId;
	}

	/**
	 * Replaces the bytes of this part with a new array of the given size and returns it, so the
	 * caller can fill it.
	 */
	public byte[] allocateBytes(int size) {
		bytes = new byte[size];
		return bytes;
	}

	/**
	 * Bytes of the part. When none were allocated, they are read (decoded) from the Part given to
	 * setPart; null if there is none or it cannot be read.
	 */
	public byte[] getBytes() {
		if (bytes == null && part != null) {
			try {
				try (InputStream in = part.getInputStream()) {
					bytes = in.readAllBytes();
				}
			} catch (IOException | MessagingException e) {
				LoggingFW.log(Level.ERROR_INT, this, "Unable to read the bytes of part " + partId + ". " + e.getMessage());
			}
		}
		return bytes;
	}

	/** Same as getText */
	public String getContent() {
		return getText();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** @return MULTIPART_SECTION for a section of a multipart body, otherwise 0 */
	public int getPartType() {
		return boundary != null && boundary.length() > 0 ? MULTIPART_SECTION : 0;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPartId() {
		return partId;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentID() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getTransferEncoding() {
		return transferEncoding;
	}

	public void setTransferEncoding(String transferEncoding) {
		this.transferEncoding = transferEncoding;
	}

	public boolean isBase64Encoded() {
		return base64Encoded;
	}

	public void setBase64Encoded(boolean base64Encoded) {
		this.base64Encoded = base64Encoded;
	}

	/** @param boundary boundary of the multipart that holds this part, or "" if there is none */
	public void setBoundary(String boundary) {
		this.boundary = boundary;
	}

	/** @param part the javax.mail Part this part was read from */
	public void setPart(Part part) {
		this.part = part;
	}

	/** @return the Part of an attachment whose bytes were not read, or null */
	public Part getAttachmentPart() {
		return attachmentPart;
	}

	public void setAttachmentPart(Part attachmentPart) {
		this.attachmentPart = attachmentPart;
	}
}
