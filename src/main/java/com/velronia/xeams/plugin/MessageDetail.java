package com.velronia.xeams.plugin;

import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.TGlob;

/**
 *  <p>Title: MessageDetail </p>
 *  <p>Description: Wrapper around a few attributes </p>
 */
public class MessageDetail
{
  /**
   * List of all the IP addresses of this machine.
   */
  private static String[] localIPs = HostInfo.getAllLocalIPs();

	/**
	 * Source of the message.
	 */
	private byte messageSource;

  /**
   * Indicates if sender is authenticated
   */
  private boolean senderIsAuthenticated = false;

  /**
   * Indicates if sender is allowed to relay emails
   */
  private boolean senderAllowedToRelay = false;

  /**
   * IP address of the sender
   */
  private String senderIP;

  /**
   * Indicates sender's IP is white listed
   */
  private boolean senderIPWhiteListed = false;

  /**
   * Identifier of the message, used in log entries.
   */
  private int lcid;

  /**
   * Indicates whether the sender is trusted by SPF.
   */
  private boolean trustedBySpf = false;

  public byte getMessageSource()  { return messageSource;  }
  public String getSenderIP() { return senderIP; }
  public boolean isSenderIsAuthenticated()  { return senderIsAuthenticated; }
  
  /**
   * Determine if the sender that is sending us this message is on the
   * local network. This test is very superficial. Loopback addresses match;
   * otherwise the sender IP up to its last dot is compared with the start
   * of each local IP.
   *
   */
  public boolean isSenderOnTheSameNetwork()
  {
  	// Null or malformed input returns false before any string work is done.
  	if (senderIP == null || !TGlob.isValidIP(senderIP))
  		return false;
  	
  	
  	// Loopback counts as local. The IPv6 form is matched by prefix on its fully expanded text.
  	if (senderIP.equals("127.0.0.1") || senderIP.startsWith("0:0:0:0:0:0:0:1"))
  		return true;
  	
  	int n = senderIP.lastIndexOf('.');
  	// Addresses without a dot, such as most IPv6 forms, give -1 and return false; a leading dot is
  	// rejected as well.
  	if (n <= 0)
  		return false;
  	
  	String networkIp = senderIP.substring(0, n + 1);
  	// localIPs is filled once, when the class is loaded. Address changes on this machine after
  	// that are not seen here.
  	for(int k = 0; k < localIPs.length; k++)
  	{
  		if (localIPs[k].startsWith(networkIp))
  			return true;
  	}
  	
  	return false;
  	
  }
  
  public void setMessageSource(byte messageSource) { this.messageSource = messageSource; }
  public void setSenderIP(String senderIP)  { this.senderIP = senderIP; }
  public void setSenderIsAuthenticated(boolean senderIsAuthenticated)  { this.senderIsAuthenticated = senderIsAuthenticated;  }
  public void setSenderIPWhiteListed(boolean senderIPWhiteListed)  { this.senderIPWhiteListed = senderIPWhiteListed; }
  public boolean isSenderIPWhiteListed() {  return senderIPWhiteListed; }
  public void setSenderAllowedToRelay(boolean senderAllowedToRelay) {  this.senderAllowedToRelay = senderAllowedToRelay; }
  public boolean isSenderAllowedToRelay() {  return senderAllowedToRelay; }
 
  public void setLcid(int lcid) { this.lcid = lcid; }
  public int getLcid() { return lcid; }
  
  public void setTrustedBySpf(boolean trustedBySpf) { this.trustedBySpf = trustedBySpf; }
  public boolean isTrustedBySpf() { return trustedBySpf; }
}
