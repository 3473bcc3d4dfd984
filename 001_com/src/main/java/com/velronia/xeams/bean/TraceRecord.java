/*
 * Pairs a line of text with an IP address. getIPCountry asks IpCountryLookup, or returns Unknown
 * before it is initialised. getDomainName resolves a host name through InetAddress and returns the
 * IP itself when the host is unknown.
 */
package com.velronia.xeams.bean;

import geo.IpCountryLookup;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TraceRecord
{
  private String recievedLine;
  private String ip;

  public TraceRecord( String recievedLine, String ip )
  {
    this.recievedLine = recievedLine;
    this.ip = ip;
  }

  public String getIP()
  {
    return ip;
  }

  public String getIPCountry()
  {
    if (! IpCountryLookup.isInitialized() )
      return "Unknown";
    return IpCountryLookup.getInstance().getCountryName( ip );
  }

  public String getDomainName()
  {
    String name;
    try
    {
      InetAddress addr = InetAddress.getByName( ip );
      name = addr.getHostName();
    }
    catch ( UnknownHostException u )
    {
      name = ip;
    }
    return  name;
  }

  public String getRecievedLine()
  {
    return recievedLine;
  }

}
