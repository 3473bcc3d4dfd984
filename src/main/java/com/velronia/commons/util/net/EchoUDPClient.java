package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/***
 * The EchoUDPClient class implements the client side of the Echo protocol
 * (RFC 862).
 ***/

public final class EchoUDPClient extends DiscardUDPClient
{
    /** The default echo port.  Set to the RFC Standard of 07. ***/
    public static final int DEFAULT_PORT = 7;

    /**
     * Reused for every receive, just as sendPacket is for sends.
     */
    private DatagramPacket receivePacket;

	/**
	 * The send overloads below are overridden because DEFAULT_PORT is resolved at compile time.
	 * Without them, the inherited versions would send to discard port 9 instead of echo port 7.
	 */
	public EchoUDPClient() {
        receivePacket = new DatagramPacket(new byte[0], 0);
	}

    /***
     * Sends a datagram to the specified echo server using the
     * default echo port.
     * <p>
     * @param data The buffer containing the echo data.
     * @param length The length of the data to send.  Must be less
     *        than or equal to the size of the data buffer.
     * @param host  The address of the server.
     * @exception IOException  If an error occurs during the datagram send.
     ***/
    @Override
    public final void send(byte[] data, int length, InetAddress host)
    throws IOException
    { send(data, length, host, DEFAULT_PORT); }

    /***
     * Sends a datagram to the specified host's echo port.
     * <p>
     * @param data The buffer containing the echo data.
     * @param host  The address of the server.
     * @exception IOException  If an error occurs during the datagram send.
     ***/
    @Override
    public final void send(byte[] data, InetAddress host) throws IOException
    { send(data, data.length, host, DEFAULT_PORT); }

    /***
     * Receive an echo datagram.  This has the socket block until an echo
     * datagram is received.
     * <p>
     * @param data The buffer into which the datagram is placed.
     * @param length The maximum length of the datagram to receive.  Must be
     *        less than or equal to the size of the data buffer.
     * @exception IOException  If an error occurs during the datagram receive.
     ***/
    public final int receive(byte[] data, int length) throws IOException
    {
        receivePacket.setData(data);
        // length must not exceed data.length. receive then sets the packet length to the datagram
        // size, and longer datagrams are truncated.
        receivePacket.setLength(length);
        // Blocks until a datagram arrives or the socket timeout expires. The reply is not checked
        // against the sender or the data sent.
        _socket_.receive(receivePacket);
        return receivePacket.getLength();
    }

    /***
     * Receive an echo datagram.  This has the socket block until an echo
     * datagram is received.
     * <p>
     * @param data The buffer into which the datagram is placed.
     * @exception IOException  If an error occurs during the datagram receive.
     ***/
    public final int receive(byte[] data) throws IOException
    { return receive(data, data.length); }

}
