/*
 * Runs a TCP listener that serves one client at a time, prints every text line the client sends to
 * standard output, and sends nothing back.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class SimpleTcpServer {

	public static void main(String[] args) {

		SimpleTcpServer serv = new SimpleTcpServer();
		int port;
		// With no argument it falls back to port 80; a non-numeric argument makes parseInt throw,
		// and that is not caught.
		if(args.length<=0){
			System.out.println("USAGE: SimpleTcpServer <port>");
			System.out.println("Port 80 will be used.");
			port = 80;
		} else {
			port = Integer.parseInt(args[0]);
		}
		try {
			ServerSocket s = new ServerSocket(port);
			for(;;){
				Socket client = s.accept();
				try {
					InputStream ins = client.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(ins));
					String req;
					// Reads until the client closes its side, so the next accept waits until this
					// client disconnects.
					while ((req = br.readLine()) != null) {
						System.out.println(req);
					}
					ins.close();
				} catch (IOException ce) {
					LoggingFW.log(Level.ERROR_INT, serv, ce.getMessage(), ce);
				} finally {
					try {
						client.close();
					} catch (IOException ce) {
						LoggingFW.log(Level.ERROR_INT, serv, ce.getMessage(), ce);
					}
				}
			}			
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, serv, e.getMessage(), e);
		}
	}
	
}
