/*
 * Scores a message with the filter weight when its sent date is missing, or lies more than three
 * months before or after the current time. It writes one reason line into sb in either case; dates
 * inside that window score 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateVerificationFilter extends CustomFilter 
{

  public int parseMessage( final EmailMessage message, StringBuffer sb, final SMProfile profile, final MessageDetail detail ) 
  { 
    FormattedEmail am = (FormattedEmail) message;
    Date date = am.getSentDate();
    if(date == null){
      LoggingFW.log( Level.DEBUG_INT, this, ("Date is missing"));
      printScoreString( sb, weight, "No date specified in the message.");
      return weight;
    }
    
    // One calendar is moved to three months before now for the lower bound, then six months
    // forward to three months after now, a six-month window. Calendar month arithmetic clamps a
    // day such as the 31st to the shorter month's last day.
    GregorianCalendar cal = new GregorianCalendar();
    cal.add(Calendar.MONTH, -3);
    // before and after are strict, so a date exactly on either bound scores 0.
    if(date.before(cal.getTime())){
      LoggingFW.log( Level.DEBUG_INT, this, cal.toString());
      printScoreString( sb, weight, "Email date is less than 90 days from today's date.");
      return weight;
    }
    
    cal.add(Calendar.MONTH, 6);
    if(date.after(cal.getTime())){
      LoggingFW.log( Level.DEBUG_INT, this, cal.toString());
      printScoreString( sb, weight, "Email date is greater than 90 days from today's date.");
      return weight;
    }
    
    return 0;
  }

  public String getFilterName() {
    return "Date verification filter";
  }
  
  public String getFilterDescription() {
    return "This filter verifies that the email being sent is within 30 months of today's date. Many spam companies change the date of the email so that the email can appear above all other messages in the inbox";
  }

}
