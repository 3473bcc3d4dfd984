package com.velronia.commons.util.net;

import org.apache.commons.net.DatagramSocketClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/***
 * The DaytimeUDPClient class implements the client side of the Daytime (RFC 867).
 ***/

public final class DaytimeUDPClient extends DatagramSocketClient
{
    /** The default daytime port.  Set to the RFC Standard of 13. ***/
    public static final int DEFAULT_PORT = 13;

    private byte[] requestBuffer;

	private byte[] responseBuffer;

    public DaytimeUDPClient()
    {
        // Under RFC 867 any datagram triggers a reply, so one byte is enough and its content is
        // ignored.
        requestBuffer = new byte[1];
        // Replies longer than 256 bytes are truncated by receive.
        responseBuffer = new byte[256];
    }


    /***
     * Retrieves the current time setting from the specified Daytime
     * UDP server.
     * <p>
     * @param host The address of the server.
     * @param port The port number of the Daytime service on the server.
     * @exception IOException If an error occurs while fetching data from the server.
     ***/
    public final String getTime(InetAddress host, int port) throws IOException
    {
        DatagramPacket request, response;

        request = new DatagramPacket(requestBuffer, requestBuffer.length, host, port);
        response = new DatagramPacket(responseBuffer, responseBuffer.length);
        _socket_.send(request);
        // Blocks until a reply arrives, or until the socket timeout expires if one is set.
        _socket_.receive(response);
        // Decoded with the platform default charset, using only the received length.
        return new String(response.getData(), 0, response.getLength());
    }

    /***
     * Retrieves the current time setting from the specified Daytime
     * UDP server using the default service port.
     * <p>
     * @param host The address of the server.
     * @exception IOException If an error occurs while fetching data from the server.
     ***/
    public final String getTime(InetAddress host) throws IOException
    { return getTime(host, DEFAULT_PORT);  }

}
