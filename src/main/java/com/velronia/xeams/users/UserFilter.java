/*
 * Holds one named user filter: a list of rules, a list of actions and a match type, MT_MATCH_ALL
 * or MT_MATCH_ANY. The add methods ignore null and append, while the setters replace a list
 * outright.
 */
package com.velronia.xeams.users;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UserFilter {
    public static final int MT_MATCH_ALL = 1;
    public static final int MT_MATCH_ANY = 2;
    
    private List rules = new ArrayList();
    private List actions = new ArrayList();
    private String filterName;
    private int matchType;
    
    public void addUserAction(UserFilterAction action) {
        if( action == null ) {
            return;
        }
        actions.add(action);
    }
    
    public void addUserRule(UserFilterRule rule) {
        if( rule == null ) {
            return;
        }
        rules.add(rule);
    }
    
    /**
     * Returns the live list, so a caller's changes alter this filter.
     */
    public List getActions() {
        return actions;
    }
    
    public String getFilterName() {
        return filterName;
    }
    
    public String getFilterNameForWeb() {
        try {
            // UTF-8 is always supported by Java, so the fallback below is not normally reached; a
            // name such as my filter encodes to my+filter.
            return URLEncoder.encode(filterName, "UTF-8");
        } catch (UnsupportedEncodingException e) { }
        return filterName;
    }
    
    public int getMatchType() {
        return matchType;
    }
    
    public List getRules() {
        return rules;
    }
    
    public boolean isEnabled() {
        return false;
    }
    
    public void setActions(List actions) {
        this.actions = actions;
    }
    
    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }
    
    public void setMatchType(int matchType) {
        this.matchType = matchType;
    }
    
    
    public void setRules(List rules) {
        this.rules = rules;
    }

}
