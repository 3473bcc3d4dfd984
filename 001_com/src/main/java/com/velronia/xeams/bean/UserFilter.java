/*
 * Models a named filter as ordered lists of rules and actions plus a match type. The constructor
 * starts both lists empty, the add methods append only non-null items, and the getters return the
 * stored lists themselves, so callers' changes show up here.
 */
package com.velronia.xeams.bean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UserFilter
{
  public static final int MT_MATCH_ALL=1;
  public static final int MT_MATCH_ANY=2;
  
  private List<UserFilterRule> rules;
  private List<UserFilterAction> actions;
  private String filterName;
  /**
   * Stays 0, matching neither constant, until setMatchType is called.
   */
  private int matchType;

  public UserFilter()
  {
    rules = new ArrayList<UserFilterRule>();
    actions = new ArrayList<UserFilterAction>();
  }

  public void addUserAction( UserFilterAction theAction )
  {
    if ( theAction != null )
      this.actions.add( theAction );
  }

  public void addUserRule( UserFilterRule theRule )
  {
    if ( theRule != null )
      this.rules.add( theRule );    
  }
  
  /**
   * @return the actions
   */
  public List<UserFilterAction> getActions()
  {
    return actions;
  }
  
  /**
   * @return the filterName
   */
  public String getFilterName()
  {
    return filterName;
  }

  public String getFilterNameForWeb()
  {
    try
    {
      // URL-encodes the name with UTF-8. The fallback to the raw name applies only if the JVM
      // lacks UTF-8.
      return URLEncoder.encode( filterName, "UTF-8" );
    }
    catch ( UnsupportedEncodingException u )
    {
      return filterName;
    }
  }

  /**
   * @return the matchType
   */
  public int getMatchType()
  {
    return matchType;
  }

  /**
   * @return the rules
   */
  public List<UserFilterRule> getRules()
  {
    return rules;
  }

  public boolean isEnabled()
  {
    // Always returns false; no field of the filter affects it.
    return false;
  }

  /**
   * @param actions the actions to set
   */
  public void setActions( List<UserFilterAction> actions )
  {
    // The given list replaces the current one by reference, so later addUserAction calls append to
    // the caller's list.
    this.actions = actions;
  }

  /**
   * @param filterName the filterName to set
   */
  public void setFilterName( String filterName )
  {
    this.filterName = filterName;
  }

  /**
   * @param matchType the matchType to set
   */
  public void setMatchType( int matchType )
  {
    this.matchType = matchType;
  }
  /**
   * @param rules the rules to set
   */
  public void setRules( List<UserFilterRule> rules )
  {
    this.rules = rules;
  }
}
