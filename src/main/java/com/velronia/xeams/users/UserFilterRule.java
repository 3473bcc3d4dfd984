/*
 * One condition of a user filter: a field id, a search string and an enabled flag. match tests a
 * FormattedEmail against it; text fields pass when the lowercased field contains the lowercased
 * search string, age in days compares the sent date with a cutoff, and size compares the raw
 * message length. The operator string is stored, but match reads neither it nor the enabled flag.
 */
package com.velronia.xeams.users;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.FormattedEmail;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class UserFilterRule {
    public static final int FIELD_TO = 1;  
    public static final int FIELD_CC = 2; 
    public static final int FIELD_TO_OR_CC = 3;
    public static final int FIELD_BODY = 4;
    public static final int FIELD_SUBJECT = 5;
    public static final int FIELD_SCORE = 6;
    public static final int FIELD_AGE_IN_DAYS = 7;
    public static final int FIELD_FROM = 8;
    public static final int FIELD_SIZE = 9;
    
    public static final String OPP_IS = "Is";
    public static final String OPP_CONTAINS = "Contains";
    public static final String OPP_GREATER_THAN = "Greater than";
    public static final String OPP_LESS_THAN = "Less than";
    public static final String OPP_STARTS_WITH = "Starts with";
    public static final String OPP_ENDS_WITH = "Ends with";
    public static final String OPP_ANY_VALUE = "Any value";

    private int fieldName;      // One of the FIELD_ constants
    private String operator;
    private String searchStr;
    private boolean enabled;
    
    public UserFilterRule() { }

    public int getFieldName() {
        return fieldName;
    }


    /**
     * Maps field ids to display labels; FIELD_SCORE and any unknown id give Invalid Id.
     */
    public static String getFieldNameFromId(int fieldId) {
        String fieldName = null;
        switch( fieldId ) {
        case FIELD_TO: fieldName = "To"; 
        break;
        case FIELD_FROM: fieldName = "From"; 
        break;
        case FIELD_CC: fieldName = "CC";
        break;
        case FIELD_TO_OR_CC:fieldName = "To or CC";
        break;
        case FIELD_BODY:fieldName = "Body";
        break;
        case FIELD_SUBJECT:fieldName = "Subject";
        break;
        case FIELD_AGE_IN_DAYS:fieldName = "Age in days";
        break;
        case FIELD_SIZE:fieldName = "Size greater than";
        break;
        default: fieldName = "Invalid Id";
        }
        return fieldName;
    }


    public String getOperator() {
        return operator;
    }

    public String getSearchStr() {
        return searchStr;
    }

    public boolean isEnabled() {
        return enabled;
    }

    
    // Returns true if the given email matches this rule.
    public boolean match(FormattedEmail formattedEmail) {
        // A null search string never matches, before the field is looked at.
        if( searchStr == null ) {
            return false;
        }
        // This should not easily happen but if it did...
        if( searchStr.equals("$$ANY_VALUE$$") ) {
            return true;
        }
        // Lowercasing both sides makes every text comparison case-insensitive, e.g. the search
        // Invoice matches the subject Your INVOICE.
        String searchKey = searchStr.toLowerCase();
        String toMatch = null; // This will be matched against the searchKey
        if( fieldName == FIELD_TO ) {
            toMatch = formattedEmail.getHeader("To", ",");
        }else if( fieldName == FIELD_CC ) {
            toMatch = formattedEmail.getHeader("Cc", ",");
        }else if( fieldName == FIELD_TO_OR_CC ) {
            toMatch = formattedEmail.getHeader("To", ",");
            String cc;
            if( (cc = formattedEmail.getHeader("Cc", ",")) != null ) {
                // The two headers are joined with a space, or Cc stands alone when there is no To
                // header.
                toMatch = toMatch == null ? cc : (toMatch + " " + cc);
            }
        }else if( fieldName == FIELD_AGE_IN_DAYS ) {
            Date sentDate = formattedEmail.getSentDate();
            if( sentDate != null ) {
                GregorianCalendar gc = new GregorianCalendar();
                try {
                    // The cutoff is now minus searchStr days: with 7, a message sent 10 days ago
                    // is before the cutoff and matches.
                    gc.add(Calendar.DATE, -Integer.parseInt(searchStr));
                    if( sentDate.before(gc.getTime()) ) {
                        return true;
                    }
                }catch(NumberFormatException n) { 
                	// toMatch stays null in this branch, so a bad or not-old-enough age falls
                	// through to false.
                	LoggingFW.log(Level.ERROR_INT, this, "A user filter is configured for Age in days but the age is not specified as an integer.");
                }
            }
        }else if( fieldName == FIELD_BODY ) {
            toMatch = formattedEmail.getTrimmedBody();
        }else if( fieldName == FIELD_FROM ) {
            toMatch = formattedEmail.getFromEmail();
        }else if( fieldName == FIELD_SUBJECT ) {
            toMatch = formattedEmail.getSubject();
        }else if( fieldName == FIELD_SIZE ) {
            try {
                // Matches when the raw message length exceeds searchStr: 1000 against a length of
                // 1500 gives true; unparsable or out-of-int-range text gives false silently.
                long size = Integer.parseInt(searchStr);
                if( size < formattedEmail.getOriginalRawMessage().length ) {
                    return true;
                }
            }catch(Exception e) { }
        }
        // Fields without a branch, such as FIELD_SCORE, also leave toMatch null and give false.
        if( toMatch != null && ( toMatch.toLowerCase().indexOf(searchKey) >= 0) ) {
            return true;
        }
        return false;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public void setFieldName(int fieldName) {
        this.fieldName = fieldName;
    }


    public void setOperator(String operator) {
        this.operator = operator;
    }


    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
    }
}
