package com.velronia.commons.util.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Abstracts DatagramSocket creation so implementations can supply their own sockets. Each method
 * mirrors a DatagramSocket constructor.
 */
public interface DatagramSocketFactory
{
	/***
	 * Creates a DatagramSocket according to the local host address and the
	 * specified port.
	 ***/
	public DatagramSocket createDatagramSocket(int port)
		throws SocketException;
	
	/***
	 * Creates a DatagramSocket according to the specified local host address
	 * and port.
	 ***/
	public DatagramSocket createDatagramSocket(int port, InetAddress laddr)
		throws SocketException;
		
	/***
	 * Creates a DatagramSocket.
	 ***/
	public DatagramSocket createDatagramSocket()
		throws SocketException;
}
