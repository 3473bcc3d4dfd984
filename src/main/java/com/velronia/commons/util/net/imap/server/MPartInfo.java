package com.velronia.commons.util.net.imap.server;

import javax.mail.internet.MimePart;

/**
 * One leaf part of a message, as listed by Mime.getParts: its IMAP part name (e.g. "1", "2.1"),
 * the part itself and the boundary delimiter line that follows it in its parent multipart.
 */
final class MPartInfo {

	private String partName;
	private MimePart mimePart;
	private String boundary;

	MPartInfo(String partName, MimePart mimePart, String boundary) {
		this.partName = partName;
		this.mimePart = mimePart;
		this.boundary = boundary;
	}

	public String getPartName() {
		return partName;
	}

	public MimePart getMimePart() {
		return mimePart;
	}

	/**
	 * "--boundary" after every part but the last of its multipart, which gets the closing
	 * "--boundary--". Null for the body of a message that is not multipart.
	 */
	public String getBoundary() {
		return boundary;
	}
}
