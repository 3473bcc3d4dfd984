package com.velronia.commons.net.mail;

import com.velronia.commons.util.TGlob;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Received header, e.g. "from host.example (host.example [192.0.2.1]) by mx.example ...".
 */
public class ReceivedHeaderParser {

	private static final Pattern BRACKETED_IP = Pattern.compile("\\[(\\d{1,3}(\\.\\d{1,3}){3})\\]");

	private String header;

	public ReceivedHeaderParser(String header) {
		this.header = header;
	}

	/**
	 * IP address of the sending host: the first IP address in square brackets, else the first IP
	 * address anywhere in the header, else an empty string.
	 */
	public static String extractIP(String receivedHeader) {
		Matcher m = BRACKETED_IP.matcher(receivedHeader);
		if (m.find()) {
			return m.group(1);
		}
		return TGlob.parseIP(receivedHeader);
	}
}
