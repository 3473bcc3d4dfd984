package com.velronia.xeams.connector;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The mail server's plug-in side of the connector protocol, as ConnectorServerHandler reads it:
 * profile id, message id, folder id and size as 10 digits each, then the message; the reply is
 * the code, two zero fields and the subject length as 10 digits each, the subject, the body
 * length as 10 digits and the body. Text is sent and read as UTF-8, the server's encoding here.
 */
public class PlugInClient {

	public static byte[] request(int profileId, String message) throws IOException {
		byte[] text = message.getBytes("UTF-8");
		byte[] header = String.format("%010d%010d%010d%010d", profileId, 0, 0, text.length).getBytes("UTF-8");
		byte[] request = new byte[header.length + text.length];
		System.arraycopy(header, 0, request, 0, header.length);
		System.arraycopy(text, 0, request, header.length, text.length);
		return request;
	}

	/**
	 * Sends the request and returns the reply's code, subject and body.
	 */
	public static String[] ask(int port, byte[] request) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		try {
			s.setSoTimeout(30000);
			s.getOutputStream().write(request);
			s.shutdownOutput();
			DataInputStream in = new DataInputStream(s.getInputStream());
			String code = "" + field(in);
			field(in);
			field(in);
			String subject = text(in, field(in));
			return new String[] { code, subject, text(in, field(in)) };
		} finally {
			s.close();
		}
	}

	private static int field(DataInputStream in) throws IOException {
		return Integer.parseInt(text(in, 10));
	}

	private static String text(DataInputStream in, int size) throws IOException {
		byte[] b = new byte[size];
		in.readFully(b);
		return new String(b, "UTF-8");
	}
}
