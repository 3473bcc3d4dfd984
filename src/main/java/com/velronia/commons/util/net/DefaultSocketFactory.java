package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
	The default SocketFactory, which uses java's Socket class.
 */
public class DefaultSocketFactory implements SocketFactory
{

    /**
	 * Delegates to new Socket(String, int)
	 */
    @Override
    public Socket createSocket(String host, int port) throws IOException{
		// The host name is resolved and connected inside the Socket constructor, which throws if
		// the connection fails.
		return new Socket(host, port);
	}

    /**
	 * Delegates to new Socket(InetAddress, int)
	 */
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException{
		return new Socket(host, port);
	}

    /**
	 * Delegates to new Socket(String, int, InetAddress, int)
	 */
    @Override
    public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException{
		// A localPort of 0 lets the system choose a free port. A null localAddr binds to any local
		// address.
		return new Socket(host, port, localAddr, localPort);
	}

    /**
	 * Delegates to new Socket(InetAddress, int, InetAddress, int)
	 */
    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localAddr, int localPort) throws IOException{
		return new Socket(host, port, localAddr, localPort);
	}

    /**
	 * Delegates to new ServerSocket(int)
	 */
    @Override
    public ServerSocket createServerSocket(int port) throws IOException{
		// Port 0 binds to any free port.
		return new ServerSocket(port);
	}

    /**
	 * Delegates to new ServerSocket(int, int)
	 */
    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException{
		// A backlog of 0 or less uses the platform default queue length.
		return new ServerSocket(port, backlog);
	}

    /**
	 * Delegates to new ServerSocket(int, int, InetAddress)
	 */
    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException
    {
        // A null bindAddr accepts connections on all local addresses.
        return new ServerSocket(port, backlog, bindAddr);
    }
}
