/*
 * Scores an HTML message as phishing when its body matches a known victim pattern and one of its
 * http links is suspicious. A link is suspicious if it contains a listed phishing URL fragment or
 * if its anchor text names a different target than the link itself. Victim patterns and URL
 * fragments come from the shared AntiPhishingUpdate lists, which the constructor forces to load.
 * The first offending link decides the result: parseMessage writes one reason into sb and returns
 * the filter weight; otherwise it returns 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.util.XeamsHttpAgent;
import com.velronia.xeams.util.SMFrontResourceHandler;

import com.velronia.commons.util.TGlob;

import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

public class AntiPhishing extends CustomFilter 
{
  public AntiPhishing(){
    // Creates and schedules the shared list holder if it does not exist yet.
    AntiPhishingUpdate.getInstance();
  }

  public int parseMessage( final EmailMessage message, StringBuffer sb, final SMProfile profile, final MessageDetail detail ) 
  {
    FormattedEmail email = (FormattedEmail) message;
    
    // Only html messages are checked
    if ( email.isBodyInHtml() == false ){
      return 0;
    }

    // Find if the message contains a well known victim of phishing
    boolean victimFound = false;
    // Stops at the first victim pattern found in the trimmed body; null or empty entries are
    // skipped.
    Enumeration en = AntiPhishingUpdate.getInstance().getAllVictims();
    while( en.hasMoreElements() ){
      String victim = (String) en.nextElement();
      if ( victim != null && victim.length() > 0 ){
        String content = email.getTrimmedBody();
        if ( PatternUtil.matches( content, victim, false ) == true ){
          victimFound = true;
          break;
        }
      }
    }
    
    if ( victimFound == false ){
      return 0; // No victim found
    }
    
    // Get the hyper links in the message
    List hrefList = email.getAllAnchorTagsComplete();
    List phishingurlList = AntiPhishingUpdate.getInstance().getAllUrls();
        
    for ( int i = 0; i < hrefList.size(); i++ ){     
      // Links are lower-cased before the fragment checks; entries without "http" anywhere are
      // skipped.
      String url = ((String) hrefList.get( i )).toString().toLowerCase();
      if ( (url != null) && (url.indexOf("http") != -1) ) {
        for ( int a = 0; a < phishingurlList.size(); a++ ){
          // Plain substring test, so a listed fragment anywhere in the link, even inside a query
          // string, counts as a hit.
          if ( url.indexOf( ((String) phishingurlList.get( a )).toString() ) >= 0 ){
            printScoreString( sb, weight, "Email is referring to <b>" + ((String) phishingurlList.get( a )).toString() + "</b>, which is prohibited by Anti-Phishing rule.");
            return weight;
          }
        }
        
        PhishingLinkHolder lh = new PhishingLinkHolder( this );
        // Encoded soft line breaks "=\r\n" are removed first, so a link split across lines is
        // compared whole; the holder receives the extracted target for the reason text.
        boolean linkNameIsSame = linkNameIsSame( TGlob.replaceStr(url, "=\r\n", "", true), lh );
        if ( linkNameIsSame == false ){
          String displayText = TGlob.replaceStr(url, "=\r\n", "", true);
          submitToSM( displayText );
          printScoreString( sb, weight, "Email contains an email link, <b>" + lh.link + "</b>, that is prohibited by the Anti-Phishing rules." );
          return weight;
        }
      }
    }    
    return 0;
  }
  
  // Returns true if the link text contains the link target, or if the two cannot be compared.
  // Returns false when the anchor text points somewhere other than the link target.
  private boolean linkNameIsSame( String emailHTMLBody, PhishingLinkHolder lh ) {
    // An "<img " tag at any position after the first character means the anchor shows an image,
    // leaving no text to compare.
    if ( emailHTMLBody.toLowerCase().indexOf("<img ") > 0 ){
      return true;
    }
    
    String reg = "http://[\\S&&[^\">/?]]*";
    String link = PatternUtil.findFirstMatch( emailHTMLBody, reg );
    lh.link = link;
    // Link text runs from a '>' through a URL in the visible text to a closing </a>; an empty
    // anchor starting "></a>" is treated as matching.
    String linkName = PatternUtil.findFirstMatch( emailHTMLBody, ">[\\s\\S]*?http[sS]?://.*</a>");

    if ( linkName.startsWith("></a>") ){
      return true;    
    }
    
    if ( link == null || link.length() <= 0 || linkName == null || linkName.length() <= 0 ){
      return true;
    } else if ( linkName.toLowerCase().indexOf( link.toLowerCase() ) >= 0 ){
      return true;
    }
    
    return false;
  }

  public String getFilterName() {
    return "Anti-Phishing filter";
  }
  
  public String getFilterDescription() {
    return "Phishing attacks use 'spoofed' e-mails and fraudulent websites designed to fool recipients. This filter detects such emails";
  }
  
  
  /**
  * Sends the anchor text to the remote server. Submission is currently
  * disabled by the second check.
  */
  public void submitToSM( final String anchor )
  {
    if ( AppConfig.getInstance().isSubmitPhishing() == false ){
      return;
    }
    
    if ( AppConfig.getInstance().isSubmitPhishing() == true ){
      return;
    }

    // The anchor is URL-encoded as UTF-8 and appended as the query value; any failure is
    // swallowed.
    try{
      String submitUrl = "http://" + SMFrontResourceHandler.getDomain() + "/ExampleWebApp/SubmitPhishing.do?anchor=";
      String encodedAnchor = URLEncoder.encode( anchor, "UTF-8");
      submitUrl = submitUrl + encodedAnchor;
      XeamsHttpAgent.fetchUrlThroughProxy( submitUrl );
    }catch( final UnsupportedEncodingException e ) {
    } catch ( final Exception e ){
    }
  }
}
