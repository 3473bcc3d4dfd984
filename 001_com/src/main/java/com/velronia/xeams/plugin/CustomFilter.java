package com.velronia.xeams.plugin;

import com.velronia.xeams.rulesengine.ProfileView;

/**
 * Base class for custom filters.
 * <p>
 * The use of the <CODE>CustomFilter</CODE> is described below: 
 * <OL type="1">
 * <LI>An Implementing class must extend CustomFilter
 * <LI>Implementing class must implement the <CODE>parseMessage</CODE> method,
 *    which is called to score a message.
 * <LI>Upon detecting a certain condition that the plug-in is meant to check,
 *    the plug-in should append an appropriate message to <CODE>buff</CODE>,
 *    and provide the matching score
 * <LI> Use <CODE>printScoreString()</CODE> to output score string to the <CODE>buff</CODE>
 *    in the standard form.  
 * </OL>
 */
public abstract class CustomFilter {

    /**
     * Returns the description of this custom filter. 
     * 
     * @return Description of the filter 
     */
    public abstract String getFilterDescription(); 

    /**
     * Name of the filter - e.g. 'CustomFilterImpl'. This needs to be unique 
     * name, as <code>equals</code> compares filters by it.
     */
    public abstract String getFilterName();

    /**
     * Scores a message.
     *                    
     * @param mimeMsg     The message being scored. 
     * @param buff        Buffer to which a description of the match is appended. 
     * @param sender      The profile that's being used to process the email. 
     * @param messageDetail Details about the message - was the sender authenticated?, etc.
     * 
     * @return  the rule's score.
     */
    public abstract int parseMessage(EmailMessage mimeMsg, StringBuffer buff, 
                                     SMProfile sender, MessageDetail messageDetail);
    
    protected int    origin = 0;
    protected boolean enabled; 
    protected int     weight;
    protected long    lastModified;

// ------------------------------------------------------------------------------------
// -- Command Methods
// ------------------------------------------------------------------------------------

    /**
     * Copies the filter data from the passed filter. <code> setLastModified() </code> is 
     * <STRONG> NOT </STRONG> performed. 
     */
    public void copy ( CustomFilter f ) {
 
        this.weight     = f.getWeight();
        this.origin     = f.getOrigin();
        this.enabled    = f.isEnabled(); 
    }


    /**
     * In all the filters, filter name is unique, hence equals is checked based 
     * on that. 
     */
    @Override
    public boolean equals ( Object o ) {
        
        // If the other side is not a CustomFilter, they are obviously not same 
        if ( ! ( o instanceof CustomFilter ) ) {
            return false;
        }
        CustomFilter f = (CustomFilter) o;
        return this.getFilterName().equals ( f.getFilterName() );
    }

    /**
     * Hash code is based on the filter name, consistent with <code>equals</code>.
     */
    @Override
    public int hashCode() {
        return this.getFilterName().hashCode();
    }


// ------------------------------------------------------------------------------------
// -- Getters 
// ------------------------------------------------------------------------------------

    
    public int getOrigin() {
        // An origin outside 1..4 is reset to 1
        if ( origin <= 0 || origin > 4 ) {
            origin = 1;
        }
        return this.origin;
    }
    
    public long getLastModified() {
        return lastModified;
    }
    

    public int getWeight() {
        return weight;
    }

    public boolean isEnabled() {
        return this.enabled; 
    }
    
    /**
     * Helper method to output score string to the buffer in the standard form. 
     */
    protected String printScoreString ( StringBuffer buff, int score, String msg ) {
        return ProfileView.formatScore ( buff, score, msg); 
    }

// ------------------------------------------------------------------------------------
// -- Setters 
// ------------------------------------------------------------------------------------
    
    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    public void setLastModified( long lastModified ) {
        this.lastModified = lastModified;
    }
  
    public void setOrigin ( int orig ) {
        this.origin = orig;
    }   

    public void setWeight ( int w ) {
        this.weight = w; 
    }    
}
