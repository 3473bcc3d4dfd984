/*
 * Gathers socket construction behind one type, so callers are not tied to a concrete
 * implementation. Client sockets are addressed by host name or InetAddress and may also take a
 * local address and port. Server sockets take a port and, optionally, a backlog and bind address.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This interface is used to create client and server sockets.
 **/
public interface SocketFactory
{
    Socket createSocket(String host, int port)
    throws IOException;

    Socket createSocket(InetAddress host, int port)
    throws IOException;

    Socket createSocket(String host, int port, InetAddress local, int localPort)
    throws IOException;

    Socket createSocket(InetAddress host, int port, InetAddress local, int localPort)
    throws IOException;

    ServerSocket createServerSocket(int port)
    throws IOException;

    ServerSocket createServerSocket(int port, int backlog)
    throws IOException;

    ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr)
    throws IOException;

}
