package com.velronia.xeams.connector;

import com.velronia.commons.util.TGlob;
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
import java.nio.charset.StandardCharsets;

/*
 * Serves one client connection: reads a message, checks it against the rules engine profile
 * and sends back a response code with the subject and body.
 *
 * Request: profile id, message id, folder id and size of the email, each as 10 characters,
 * followed by the email text
 */

public final class ConnectorServerHandler implements Runnable {
	private DataInputStream input;
	private DataOutputStream output;
	private Socket socket;


	public ConnectorServerHandler(Socket socket) {
		this.socket = socket;

		try {
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(),e);
		}
	}


	public final boolean isSpam(ServerMessage serverMessage, StringBuffer subject, StringBuffer body) {
		return REProfileManager.getInstance().getProfile(serverMessage.profileId).isSpam(serverMessage.text, subject, body);
	}

	public final boolean getEmail(ServerMessage serverMessage) {
		int size = -1;
		byte[] buff = null;

		try {
			byte[] headerField = new byte[10];
			input.readFully(headerField);
			serverMessage.profileId = TGlob.strToInt(new String(headerField));

			// message id and folder id are read but not used
			input.readFully(headerField);
			TGlob.strToInt(new String(headerField));

			input.readFully(headerField);
			TGlob.strToInt(new String(headerField));

			input.readFully(headerField);
			size = TGlob.strToInt(new String(headerField));

			LoggingFW.log(Level.DEBUG_INT, this, "Received data from "+ socket.getPort() +", size = "+ size);
			buff = readBytes(input, size);

			serverMessage.text = new String(buff);

			return true;
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(),e);
			return false;
		} catch (NumberFormatException e) {
			// a field of the header that is not a number
			LoggingFW.log(Level.ERROR_INT, this, "Invalid request header. " + e.getMessage());
			return false;
		}
	}

	private static byte[] readBytes(DataInputStream in, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid message size: " + size);
		}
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
		int responseCode;
		StringBuffer subject = null;
		StringBuffer body = null;
		
		try {
			LoggingFW.log(Level.DEBUG_INT, this, "Client from [" + socket.getInetAddress().getCanonicalHostName() + "]  at PORT [" + socket.getPort() + "]");

			//create the serverMessage
			ServerMessage serverMessage = new ServerMessage(this);
			
			//Create the two string buffers
			subject = new StringBuffer(64);
			body = new StringBuffer(512);
			
			
			if (getEmail(serverMessage)) {
				spam = isSpam(serverMessage, subject, body);
				if (!spam) {
					responseCode = 201;
				} else {
					responseCode = 202;
				}
			} else {
				responseCode = 301;
			}
			
			LoggingFW.log(Level.DEBUG_INT, this, "Sending output code "+ responseCode +" to the DLL");
			
			String msg = getConnectorMessage(subject, body, responseCode);
			
			output.writeBytes(msg);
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
	
	/*
	 * Builds the reply: response code, two zero fields and the subject length, each as 10 characters,
	 * then the subject, the body length as 10 characters and the body.
	 */
	private String getConnectorMessage(StringBuffer subject, StringBuffer body, int responseCode){
		String reply = null;
		
		// writeBytes sends one byte a character, so the lengths count one byte a character too
		byte[] bSub = subject.toString().getBytes(StandardCharsets.ISO_8859_1);
		byte[] bBod = body.toString().getBytes(StandardCharsets.ISO_8859_1);
		
		if (LoggingFW.isDebugEnabled(this)){
			if (bSub.length != subject.length())
				LoggingFW.log(Level.DEBUG_INT, this, "Subject length = "+ subject.length() +" but bytes are "+ bSub.length);
			else 
				LoggingFW.log(Level.DEBUG_INT, this, "Subject length = "+ subject.length());
		}
		
		StringBuffer sb = new StringBuffer(512);
		sb.append(TGlob.intToStr(responseCode, 10));
		sb.append(TGlob.intToStr(0, 10));
		sb.append(TGlob.intToStr(0, 10));
		sb.append(TGlob.intToStr(bSub.length, 10));
		sb.append(subject.toString());
		sb.append(TGlob.intToStr(bBod.length, 10));
		sb.append(body.toString());
		
		reply = sb.toString();
		
		if (LoggingFW.isDebugEnabled(this)) LoggingFW.log(Level.DEBUG_INT, this, "Sending: " + reply + ", length = "+ reply.length());
		return reply;
	}
	
}
