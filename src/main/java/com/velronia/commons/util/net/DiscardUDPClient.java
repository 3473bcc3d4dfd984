package com.velronia.commons.util.net;

import org.apache.commons.net.DatagramSocketClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/***
 * The DiscardUDPClient class implements the client side of the Discard protocol
 * (RFC 863).
 ***/

public class DiscardUDPClient extends DatagramSocketClient
{
    /** The default discard port.  Set to the RFC Standard of 09. ***/
    public static final int DEFAULT_PORT = 9;

    /**
     * One packet is reused for every send. Data, length, address and port are all reset before
     * each send, so nothing carries over between calls.
     */
    private DatagramPacket sendPacket;

    /**
     * The empty placeholder packet is replaced by the arguments of each send.
     */
    public DiscardUDPClient()
    { sendPacket = new DatagramPacket(new byte[0], 0); }

    /***
     * Sends a datagram to the specified Discard server using the
     * specified port.
     * <p>
     * @param data The buffer containing the discard data.
     * @param length The length of the data to send.  Must be less
     *        than or equal to the size of the data buffer.
     * @param host  The address of the server.
     * @param port  The port number of the Discard service on the server.
     * @exception IOException  If an error occurs during the datagram send.
     ***/
    public void send(byte[] data, int length, InetAddress host, int port)
    throws IOException
    {
        sendPacket.setData(data);
        // setLength throws IllegalArgumentException if length exceeds data.length.
        sendPacket.setLength(length);
        sendPacket.setAddress(host);
        sendPacket.setPort(port);
        // Discard servers send no reply, so nothing is received here.
        _socket_.send(sendPacket);
    }

    /***
     * Sends a datagram to the specified Discard server using the
     * default discard port.
     * <p>
     * @param data The buffer containing the discard data.
     * @param length The length of the data to send.  Must be less
     *        than or equal to the size of the data buffer.
     * @param host  The address of the server.
     * @exception IOException  If an error occurs during the datagram send.
     ***/
    public void send(byte[] data, int length, InetAddress host)
    throws IOException
    { send(data, length, host, DEFAULT_PORT); }

    /***
     * Sends a datagram to the specified host's discard port.
     * <p>
     * @param data The buffer containing the discard data.
     * @param host  The address of the server.
     * @exception IOException  If an error occurs during the datagram send.
     ***/
    public void send(byte[] data, InetAddress host) throws IOException
    { send(data, data.length, host, DEFAULT_PORT); }

}
