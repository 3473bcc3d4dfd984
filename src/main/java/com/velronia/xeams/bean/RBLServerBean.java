package com.velronia.xeams.bean;

/**
 * A read-only view of one blocklist server's settings, covering how its lookup is built, how its
 * result is matched, and how it is shown.
 */
public interface RBLServerBean
{
  // Returns the domain
  public String getDomain();

  // Returns the full name
  public String getFullName();

  // Returns the short name
  public String getShortName();

  // Returns the Text to display if enabled
  public String isEnabledText();

  // Whether to reverse the IP for lookup
  public boolean isIpReversed();

  // Whether to check only the first IP
  public boolean isFirstIPOnly();

  // Whether this list is enabled
  public boolean isEnabled();

  // Returns the score
  public int getScore();

  // Returns the URL for looking up information
  public String getLookupUrl();

  // Returns the website for this service
  public String getSiteUrl();

  // Returns human readable description about this list
  public String getDescription();

  // This string will be compared with lookup result
  public String getResultIfBlackListed();

  // Returns the message if found
  public String getMsgIfFound();
}
