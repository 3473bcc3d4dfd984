package com.velronia.xeams.bean;

/**
 * Holds one profile's name, sender and recipient with its good, possible and junk message counts.
 * It is a plain mutable bean and no field is checked.
 */
public class ProfileBean
{
  private String profileName, sender, recipient;
  private int profileId;

  //Message counts: good, possible and junk, plus the profile's index
  private int good, junk, index, possible;

  /**
   * The arguments are not in field order: recipient comes before sender, and possible sits between
   * good and junk, so callers must pass them in exactly this order.
   */
  public ProfileBean( String _profileName, String _recipient, String _sender, int _profileId,
      int _good, int _possible, int _junk, int _index )
  {
    profileName = _profileName;
    sender = _sender;
    recipient = _recipient;
    profileId = _profileId;
    good = _good;
    possible = _possible;
    junk = _junk;
    index = _index;
  }

  /**
   * @return the good
   */
  public int getGood()
  {
    return good;
  }

  /**
   * @return the junk
   */
  public int getJunk()
  {
    return junk;
  }

  /**
   * @return the possible
   */
  public int getPossible()
  {
    return possible;
  }

  /**
   * @return the profileId
   */
  public int getProfileId()
  {
    return profileId;
  }
  /**
   * @return the profileName
   */
  public String getProfileName()
  {
    return profileName;
  }
  /**
   * @return the recipient
   */
  public String getRecipient()
  {
    return recipient;
  }
  /**
   * @return the sender
   */
  public String getSender()
  {
    return sender;
  }
  /**
   * @param good the good to set
   */
  public void setGood( int good )
  {
    this.good = good;
  }
  /**
   * @param junk the junk to set
   */
  public void setJunk( int junk )
  {
    this.junk = junk;
  }
  /**
   * @param possible the possible to set
   */
  public void setPossible( int possible )
  {
    this.possible = possible;
  }
  /**
   * @param profileId the profileId to set
   */
  public void setProfileId( int profileId )
  {
    this.profileId = profileId;
  }
  /**
   * @param profileName the profileName to set
   */
  public void setProfileName( String profileName )
  {
    this.profileName = profileName;
  }
  /**
   * @param recipient the recipient to set
   */
  public void setRecipient( String recipient )
  {
    this.recipient = recipient;
  }
  /**
   * @param sender the sender to set
   */
  public void setSender( String sender )
  {
    this.sender = sender;
  }
  /**
   * @return the index
   */
  public int getIndex()
  {
    return index;
  }
  /**
   * @param index the index to set
   */
  public void setIndex( int index )
  {
    this.index = index;
  }
}
