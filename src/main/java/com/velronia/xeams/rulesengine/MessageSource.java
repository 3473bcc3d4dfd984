/*
 * Byte codes, from 0 for unknown through 6, naming where a message came from; interface fields are
 * implicitly final constants.
 */
package com.velronia.xeams.rulesengine;

public interface MessageSource {
    public static byte MS_UNKNOWN            = 0;
    public static byte MS_PROXY_SERVER       = 1;
    public static byte MS_STAGING_SERVER     = 2;
    public static byte MS_SIMULATION         = 3;
    public static byte MS_POP_FETCHER        = 4;
    public static byte MS_WEB_XEAMS          = 5;
    public static byte MS_EXCHANGE_CONNECTOR = 6;
}
