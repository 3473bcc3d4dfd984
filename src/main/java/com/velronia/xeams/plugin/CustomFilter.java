package com.velronia.xeams.plugin;

import com.velronia.xeams.rulesengine.RulesProfile;

/**
 * <p>Title: CustomFilter</p>
 *
 * <p> Provides a list of methods that a user defined filter must implement. </p>
 */
public abstract class CustomFilter 
{
  /**
   * Weight of the filter
   */
  protected int weight;
  
  /**
   * Indicates whether the plugin is enabled
   */
  protected boolean enabled;
  
  /**
   * Origin of the filter. Default is <b>0</b>. Valid values are in the range 1 - 3;
   * {@link #getOrigin()} sets any other value to 1.
   */
  protected int origin = 0;
  
  /**
   * When this rule was last modified. 
   */
  protected long lastModified;
  
  /**
   * Copies the weight, origin and enabled flag of the given filter into this one. 
   * 
   * @param f CustomFilter The filter to copy from
   */
  public void copy(CustomFilter f)
  {
    // Reads through the getters, so origin arrives already brought into 1 - 3. lastModified is not
    // copied.
    this.weight = f.getWeight();                                                           
    this.origin = f.getOrigin();
    this.enabled = f.isEnabled();
  }
  
  /**
   * Two filters are considered equal if they have the same filter name.
   * No other attribute is being used to determine equality.
   * 
   * @param obj Object The object to compare with
   * @return <b>true</b> if both objects are equal, <b>false</b> otherwise.
   */
  @Override
  public boolean equals(Object obj)
  {
  	// instanceof is false for null, so equals(null) returns false without touching getFilterName.
  	if (!(obj instanceof CustomFilter))
  		return false;
  	
  	CustomFilter r = (CustomFilter)obj;
  	// Only the name counts. Two filters with different weights or origins compare equal.
  	return getFilterName().equals(r.getFilterName());
  }
  
  /**
   * Hash code derived from the filter name, consistent with {@link #equals(Object)}.
   * 
   * @return int The hash code of the filter name
   */
  @Override
  public int hashCode()
  {
  	return getFilterName().hashCode();
  }
  
  /**
   * Unique name to identify the custom filter. 
   * 
   * @return String A short name, preferably without spaces or non-alphabetic characters
   */
  public abstract String getFilterName();

  /***************************************************************************
   * Free form description
   * @return String
   **************************************************************************/
  public abstract String getFilterDescription();

  /**
   * Origin of the filter.
   *
   * @return int The origin in the range 1 - 3. A value out of this range is reset to 1.
   */
  public int getOrigin() 
  {
    // The getter writes the field back: the default 0, or a stored 5, becomes 1 and stays 1
    // afterwards.
    if (origin <= 0 || origin > 3)
      origin = 1;
  	return origin;
  }

  public long getLastModified()
  {
  	return lastModified;
  }

  public int getWeight() 
  {
    return weight;
  }
  
  public boolean isEnabled()
  {
  	return enabled;
  }
  
  /**
   * Called to process an incoming message. 
   *
   * @param test EmailMessage The message being processed
   * 
   * @param ruleResults StringBuffer Buffer that receives the results of the filter
   *
   * @param profile SMProfile The profile in use
   *          
   * @param msgDetail MessageDetail Additional details about the message
   *          
   * @return int Score assigned by the filter
   */
  public abstract int parseMessage(EmailMessage test, StringBuffer ruleResults, SMProfile profile, MessageDetail msgDetail);
  
  /**
   * Makes a call to {@link RulesProfile#formatReason} to format the result.
   * 
   * @param ruleResults The buffer
   * @param weight The weight
   * @param reason The display string
   * 
   * @return String Reason formatted so that it can be readily displayed.
   *
   * @see RulesProfile#formatReason
   */
  protected String printScoreString(final StringBuffer ruleResults, final int weight, final String reason)
  {
    // ruleResults is handed through unchanged; any appending to it is done by formatReason.
    return RulesProfile.formatReason(ruleResults, weight, reason);
  }
  
  public void setEnabled(boolean b)
  {
  	enabled = b;
  } 
  
  public void setLastModified(long n)
  {
  	lastModified = n;
  }
  
  
  /**
   * Sets the origin of the filter. See {@link #origin} for the valid values. 
   * 
   * @param n int The origin
   */
  public void setOrigin(int n)
  {
  	// Any value is stored unchecked. It is brought into range on the next getOrigin call.
  	origin = n;
  }

  public void setWeight(int weight)
  {
  	this.weight = weight;
  }
}
