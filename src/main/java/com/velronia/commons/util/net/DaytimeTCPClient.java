package com.velronia.commons.util.net;

import org.apache.commons.net.SocketClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/***
 * The DaytimeTCPClient class implements the client side of the Daytime (RFC 867).
 ***/

public final class DaytimeTCPClient extends SocketClient
{
    /** The default daytime port.  Set to the RFC Standard of 13. ***/
    public static final int DEFAULT_PORT = 13;

    /**
     * Reused across calls. Its 64-char size bounds only each read, not the length of the reply.
     */
    private char[] readBuffer;

    public DaytimeTCPClient() {
		readBuffer = new char[64];
        setDefaultPort(DEFAULT_PORT);
	}


    /***
     * Retrieves the current time setting from the Daytime server.
     * <p>
     * @exception IOException If an error occurs while fetching the time.
     ***/
    public final String getTime() throws IOException
    {
		int length;
		StringBuffer str = new StringBuffer(readBuffer.length);
		BufferedReader reader = new BufferedReader(new InputStreamReader(_input_));

		// Reads until end of stream, since a Daytime server sends one reply and then closes the
		// connection.
		while ((length = reader.read(readBuffer, 0, readBuffer.length)) > 0) {
			str.append(readBuffer, 0, length);
		}
        return str.toString();
    }

}
