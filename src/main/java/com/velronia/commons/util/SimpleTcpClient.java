package com.velronia.commons.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SimpleTcpClient {

	public static void main(String[] args) {
		SimpleTcpClient cl = new SimpleTcpClient();
		try {
			String result = cl.sendMessageAndGetResult(InetAddress.getLoopbackAddress(), 51110, "dls C:\\temp");
			System.out.println(result);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the message to the server and returned the result it gets back.
	 * 
	 * @param host Server's address
	 * @param port Port
	 * @param message This message is sent to the server
	 * @return The response sent back by the server
	 * @throws IOException
	 */
	public String sendMessageAndGetResult(InetAddress host, int port, String message) throws IOException {
		Socket clientSocket = new Socket(host, port);
		try {
			OutputStream outToServer = clientSocket.getOutputStream();
			outToServer.write( (message + "\r\n").getBytes() );
			outToServer.flush();
			return TGlob.inputStreamToStr(clientSocket.getInputStream());
		} finally {
			clientSocket.close();
		}
	}
	
}
