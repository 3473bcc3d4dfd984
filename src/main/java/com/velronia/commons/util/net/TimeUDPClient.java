/*
 * Asks a time server over UDP on port 37. Each call sends a one-byte datagram and reads a
 * four-byte reply, returned as seconds since 1900 or as a java.util.Date. The socket is
 * DatagramSocketClient's _socket_, so open must be called first. Both buffers are instance fields
 * reused by every call.
 */
package com.velronia.commons.util.net;

import org.apache.commons.net.DatagramSocketClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Date;

public final class TimeUDPClient extends DatagramSocketClient
    {
    public static final int DEFAULT_PORT = 37;

    /**
     * 70 years of 365 days plus 17 leap days is 25567 days, times 86400 seconds, giving
     * 2,208,988,800.
     */
    public static final long SECONDS_1900_TO_1970 = ((70L * 365L) + 17L) * 24L *
        60L * 60L;
    private byte[] requestBuffer = new byte[1];
    private byte[] responseBuffer = new byte[4];


    public final long getTime(InetAddress host, int port) throws IOException
        {
        DatagramPacket request = new DatagramPacket(requestBuffer,
            requestBuffer.length, host, port);
        DatagramPacket response = new DatagramPacket(responseBuffer,
            responseBuffer.length);

        _socket_.send(request);
        // Blocks until a datagram arrives, unless a socket timeout has been set.
        _socket_.receive(response);

        // The reply is a 32-bit big-endian count of seconds since 1900
        long seconds = 0L;
        // Masking with 0xff turns each signed byte into 0..255. The 0xffffffffL mask keeps the
        // shifted value unsigned, so a first byte of 0x80 or more does not make the result
        // negative.
        seconds |= (responseBuffer[0] & 0xff) << 24 & 0xffffffffL;
        seconds |= (responseBuffer[1] & 0xff) << 16 & 0xffffffffL;
        seconds |= (responseBuffer[2] & 0xff) << 8 & 0xffffffffL;
        seconds |= responseBuffer[3] & 0xff & 0xffffffffL;

        return seconds;
        }


    public final long getTime(InetAddress host) throws IOException
        {
        return getTime(host, DEFAULT_PORT);
        }


    public final Date getDate(InetAddress host, int port)
        throws IOException
        {
        // Moves from the 1900 base to the 1970 base, then to milliseconds. A reply of
        // 2,208,988,800 gives Date(0), the Java epoch.
        return new Date((getTime(host, port) - SECONDS_1900_TO_1970) * 1000L);
        }


    public final Date getDate(InetAddress host) throws IOException
        {
        return new Date((getTime(host, DEFAULT_PORT) - SECONDS_1900_TO_1970) *
                                    1000L);
        }
    }
