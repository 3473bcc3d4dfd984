package com.velronia.commons.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.mail.MessagingException;

/**
 * Client for the ClamAV daemon (clamd). Data is sent over TCP with the zINSTREAM command, in
 * chunks each preceded by its length as a 4 byte big-endian number, and a zero length ends it.
 */
public class ClamAVClient {

	private static final int CHUNK_SIZE = 8192;

	private InetAddress address;
	private int port;

	/**
	 * @throws UnknownHostException if host does not resolve
	 */
	public ClamAVClient(String host, int port) throws UnknownHostException {
		this.address = InetAddress.getByName(host);
		this.port = port;
	}

	/**
	 * Scans data. Returns false if clamd replies "stream: OK"; on "stream: &lt;name&gt; FOUND"
	 * appends the name to virusName and returns true.
	 * 
	 * @throws MessagingException if clamd replies anything else, such as an ERROR
	 * @throws IOException if the communication with clamd fails
	 */
	public boolean isInfected(byte[] data, StringBuffer virusName) throws MessagingException, IOException {
		Socket socket = new Socket(address, port);
		try {
			socket.setSoTimeout(60000);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.write("zINSTREAM\0".getBytes("US-ASCII"));
			for (int pos = 0; pos < data.length; pos += CHUNK_SIZE) {
				int len = Math.min(CHUNK_SIZE, data.length - pos);
				out.writeInt(len);
				out.write(data, pos, len);
			}
			out.writeInt(0);
			out.flush();

			// The reply ends with a NUL byte (z prefix) or when clamd closes the connection.
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream(128);
			int b;
			while ((b = in.read()) > 0)
				reply.write(b);
			String answer = reply.toString("US-ASCII").trim();

			if (answer.equals("stream: OK"))
				return false;
			if (answer.startsWith("stream: ") && answer.endsWith(" FOUND")) {
				virusName.append(answer.substring(8, answer.length() - 6));
				return true;
			}
			throw new MessagingException("Unexpected reply from ClamAV: " + answer);
		} finally {
			socket.close();
		}
	}
}
