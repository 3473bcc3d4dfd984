/*
 * Scores a message with the filter weight when its plain text or HTML body is base64 encoded,
 * writing one reason line into sb. A message whose X-MimeOLE header contains a particular producer
 * string returns 0 before the encoding is checked.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

public class Base64Filter extends CustomFilter 
{
  public Base64Filter(){
  }

  public int parseMessage( final EmailMessage message, StringBuffer sb, final SMProfile profile, final MessageDetail detail ) { 
    FormattedEmail am = (FormattedEmail) message;
    // Messages produced by Microsoft Exchange are not scored by this filter
    String data = am.getHeader("X-MimeOLE", ",");
    // The header values are joined with "," and matched case-insensitively; a missing header falls
    // through to the base64 check.
    if ( data != null ){
      if ( data.toLowerCase().indexOf("produced by microsoft exchange") >= 0 ){
        return 0;
      }
    }
      
    if ( am.isBase64Encoded() ) {
      printScoreString( sb, weight, "Plain text or html message is base64 encoded.");
      return weight;  
    }else{
      return 0; // No score for this test
    }
  }

  public String getFilterName() {
    return "Base64 Filter";
  }

  public String getFilterDescription() {
    return "This message checks if a plain text or html is base64 encoded. There is no reason to to encode plain text messages with base64. This is usually done by spammers to avoid getting their message blocked";
  }

}
