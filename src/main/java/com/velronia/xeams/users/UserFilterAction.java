/*
 * Describes one action a user filter can take, named by actionName with its argument in actionOpp.
 * takeAction carries it out for one message: a move or delete only reports the target folder or
 * the deletion, while a forward delivers copies to each listed destination, saving into a local
 * user's folders or queueing on SmtpQueue for anyone else.
 */
package com.velronia.xeams.users;

import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.util.SmtpQueue;

public class UserFilterAction {
    /**
     * No branch of takeAction handles this name, so an action with it returns null.
     */
    public static final String ACN_NO_ACTION = "-- Select an action --";
    public static final String ACN_MOVE_TO = "Move to"; 
    public static final String ACN_FORWARD_TO = "Forward to"; 
    public static final String ACN_DELETE = "Delete";
    
    private String actionName;  // Move to, Forward to, Delete
    private String actionOpp;
    /**
     * takeAction reads actionOpp, not this field.
     */
    private String actionValue;
    
    
    public UserFilterAction() { }

    public String getActionName() {
        return actionName;
    }

    public String getActionOpp() {
        return actionOpp;
    }

    public String getActionValue() {
        return actionValue;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setActionOpp(String actionOpp) {
        this.actionOpp = actionOpp;
    }

    public void setActionValue(String actionValue) {
        this.actionValue = actionValue;
    }
    
    
    // This method would return the final value, which can be one of the following:
    // 1. null - if the action is not recognized.  
    // 2. "" - delete this message.
    // 3. Folder name - the folder to move the message to, or the current folder after forwarding.
    public String takeAction(String emailFileName, byte[] rawEmailBytes, String currentFolder) {
        // Names are compared exactly and case-sensitively with the constants above.
        if( actionName.equals(ACN_MOVE_TO) ) {
            return actionOpp; 
        }
        if( actionName.equals(ACN_DELETE) ) {
            return ""; 
        }
        if( actionName.equals(ACN_FORWARD_TO) ) {
            // Multiple users can be specified, separated with comma.
            TokenHolder th = new TokenHolder(actionOpp, ",");
            EmailBodyBytes rawMsg = new EmailBodyBytes(rawEmailBytes);
            
            for(int i = 0 ; i < th.getTokenCount() ; i++ ) {
                String dest = th.getTokenAt(i);
                // The trimmed form is used only for this blank test; the lookup gets the token as
                // returned.
                if( dest.trim().length() <= 0 ) {
                    continue;
                }
                // A destination is tried first as a user name, then as a user's email address.
                User usr = UserManager.getInstance().getUser(dest);
                if( usr == null ) {
                    usr = UserManager.getInstance().getUserByEmail(dest);
                }
                
                if( usr != null ) {
                    LoggingFW.log(Level.DEBUG_INT, "USER_FILTER_LOG", "[ActionForward] Copying message to " + dest + ". File name = " + emailFileName);
                    // Local users get a copy saved straight into their folders marked
                    // RulesProfile.GOOD; nothing is sent by SMTP for them.
                    usr.getFolders().saveEmail(emailFileName, rawEmailBytes, RulesProfile.GOOD, true);
                }else {
                    LoggingFW.log(Level.DEBUG_INT, "USER_FILTER_LOG", "[ActionForward] Fowarding message to " + dest + ". File name = " + emailFileName);
                    // Every non-local destination is queued with the same EmailBodyBytes built
                    // once above.
                    SmtpQueue.getInstance().pushInQueue(rawMsg, dest);
                }
            }
            return currentFolder;
        }
        
        return null;
    }
}
