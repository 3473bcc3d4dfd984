/*
 * Serves one socket connection on its own thread: run reads one length-prefixed message,
 * classifies it through the rules engine profile, writes a one-byte verdict and a "Done"
 * confirmation, then closes the socket. The constructor wraps the streams that getEmail and run
 * share; if wrapping fails they stay null, and run ends in its catch but still closes the socket.
 */
package com.velronia.xeams.connector;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.REProfileManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/*
 * Serves one client connection: reads a message, checks it against the rules engine profile
 * and sends back a response code.
 *
 * Request: size of the email (int, 4 bytes) followed by the email text
 * Response: response code (1 byte) followed by "Done" (utf)
 */

public final class ConnectorClientOld implements Runnable {
	private DataInputStream input;
	private DataOutputStream output;
	private Socket socket;
	
	public ConnectorClientOld(Socket socket) {
		this.socket = socket;

		try {
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(),e);
		}
	}


	public final boolean isSpam(ClientMessage clientMessage) {
		// The profile is chosen by the message's profileId; the subject and body buffers are
		// thrown away and only the verdict is used.
		if (REProfileManager.getInstance().getProfile(clientMessage.profileId).isSpam(clientMessage.text, new StringBuffer(), new StringBuffer())){
			return true;
		}
		return false;
	}

	public final boolean getEmail(ClientMessage clientMessage) {
		int size = -1;
		byte[] buffer = null;

		try {
			// The length is a four-byte big-endian int, as DataInputStream.readInt reads it.
			size = input.readInt(); LoggingFW.log(Level.DEBUG_INT, this, "Received data from "+ socket.getPort() +", size = "+ size);
			buffer = readBytes(input, size);
			
			// Decoded with the platform default charset.
			clientMessage.text = new String(buffer);
			
			clientMessage.setIsRecieved(true);

			return true;
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(),e);
			return false;
		}
	}

	/**
	 * Reads exactly size bytes, looping because one read may return fewer: size 10000 takes at
	 * least two reads, 8192 then 1808. A negative size or an early end of stream throws, and
	 * getEmail turns that into false.
	 */
	private static byte[] readBytes(DataInputStream in, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid message size: " + size);
		}
		// The initial capacity is capped so a large declared size does not allocate its whole
		// buffer up front.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] chunk = new byte[8192];
		int remaining = size;
		while (remaining > 0) {
			int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (read < 0) {
				throw new EOFException();
			}
			bos.write(chunk, 0, read);
			remaining -= read;
		}
		return bos.toByteArray();
	}

	/**
	 * Reads the message from the client, classifies it and sends back the result.
	 */
	public final void run() {
		boolean spam = false;
		
		try {
			LoggingFW.log(Level.DEBUG_INT, this, "Client from [" + socket.getInetAddress().getCanonicalHostName() + "]  at PORT [" + socket.getPort() + "]");

			//create the clientMessage
			ClientMessage clientMessage = new ClientMessage(this);
			
			if (getEmail(clientMessage)) {
				spam = isSpam(clientMessage);
				if (!spam) {
					// Codes: 2 for a normal message, 101 to block it, 103 when it could not be
					// read.
					output.writeByte(2);
					
					LoggingFW.log(Level.DEBUG_INT, this, "Sending MESSAGE_NORMAL to port "+ socket.getPort());

				} else {
					output.writeByte(101);
					LoggingFW.log(Level.DEBUG_INT, this, "Sending BLOCK_MESSAGE to port "+ socket.getPort());
				}
			} else {
				output.writeByte(103);
				LoggingFW.log(Level.DEBUG_INT, this, "Sending MESSAGE_NOT_RECV to port "+ socket.getPort());
			}

			//Sends back a confirmation
			output.writeUTF("Done");
			// Output is buffered, so without the flush the reply may never reach the client before
			// the socket closes.
			output.flush();
		} catch (IOException ioe) {
			LoggingFW.log(Level.WARN_INT, this, ioe.getMessage(), ioe);
		} catch (Exception e) {
			LoggingFW.log(Level.WARN_INT, this, e.getMessage(), e);
		} finally {
			try {
				if (!socket.isClosed()) {
					LoggingFW.log(Level.DEBUG_INT, this, "Closing port " + socket.getPort());
					try {
						// The shutdowns sit in try/finally so close still runs if one of them
						// throws.
						socket.shutdownInput();
						socket.shutdownOutput();
					} finally {
						socket.close();
					}
				}
			} catch (IOException e) {
				LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
			}
		}
	}
}
