/*
 * Applies a profile's alert rules to one email. The constructor loads the rules through
 * AlertAdapter, and processAlerts tests each rule's IP, body, subject, recipient, sender and
 * attachment filters. A rule fires if any one filter matches. When it fires, its score is added to
 * the returned total, header lines go into the check result's reason, and an alert message is
 * built and pushed onto the SMTP queue. getDataHolders hands out the live list, which AlertAdapter
 * fills on read and walks on save.
 */
package com.velronia.xeams.alerts;

import com.velronia.commons.fileupload.PatternMatcher;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.EmailCheckResult;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.EmailAttachment;
import com.velronia.xeams.util.SmtpQueue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ProfileAlert {

	private int profileId = -1;
	/**
	 * This is the live list of AlertHolder objects, and readData appends to it.
	 */
	private List dataHolders = null;
	
	
	public ProfileAlert( int profileId ) {
		this.profileId = profileId;
		dataHolders = new ArrayList(10);
		readData();
	}
	
	public List getDataHolders() {
		return dataHolders;
	}

	/**
	 * Process custom alerts. The method will check of all alerts and update
	 * Email object if policy violation is found. For each violation, the method
	 * will send an alert to the alert's recipients
	 * 
	 * @param fmtEmail
	 * @param eResult
	 * @return Total policy violation alert score
	 */
	public int processAlerts( FormattedEmail fmtEmail, EmailCheckResult eResult ) {

		int totalScore = 0;
		
		for ( int i = 0; i < dataHolders.size(); i++ ) {
			
			AlertHolder aH = (AlertHolder)dataHolders.get(i);
			int rule_pts = 0;
			boolean applyRule = false;
			String hdr = "Policy violation occurred (" + aH.getFriendlyName() + ". Score increased by " + aH.getAlertScore() + "\r\n";
			StringBuffer reason = new StringBuffer(1024);
			
			// Each matching filter appends the header again. A score-5 rule whose IP and subject
			// both match writes the header twice yet adds 5 only once. The detailed lines go only
			// into reason, which becomes the alert body.
			if ( matchesIp( aH, fmtEmail.getSendersIP()) == true ) {
				applyRule = true;
				if ( aH.getAlertScore() != 0 ) {
					eResult.getReason().append( hdr );
				}
				reason.append( "Senders IP matches with '").append(aH.getIpFilter()).append("'\r\n");
			}		
			if ( matchesPattern( fmtEmail.getMainBody(), aH.getBodyFilter()) == true ) {
				applyRule = true;
				if ( aH.getAlertScore() != 0 ) {
					eResult.getReason().append( hdr );
				}
				reason.append( "Body contains '").append(aH.getBodyFilter()).append("'\r\n");
			}
			if ( matchesPattern( fmtEmail.getSubject(), aH.getSubjectFilter()) == true ) {
				applyRule = true;
				if ( aH.getAlertScore() != 0 ) {
					eResult.getReason().append( hdr );
				}
				reason.append( "Subject contains '").append(aH.getSubjectFilter()).append("'\r\n");
			}
			if ( matchesRecipients( fmtEmail.getAllRecipients(), aH.getRecipientFiler()) == true ) {
				applyRule = true;
				if ( aH.getAlertScore() != 0 ) {
					eResult.getReason().append( hdr );
				}
				reason.append( "Recipients matches '").append(aH.getRecipientFiler()).append("'\r\n");
			}
			if ( matchesPattern( fmtEmail.getFrom(), aH.getSenderFilter()) == true ) {
				applyRule = true;
				if ( aH.getAlertScore() != 0 ) {
					eResult.getReason().append( hdr );
				}
				reason.append( "Sender matches '").append(aH.getSenderFilter()).append("'\r\n");
			}
			if ( matchesAttachments( fmtEmail.getAttachments(), aH.getAttachmentFilter()) == true ) {
				applyRule = true;
				if ( aH.getAlertScore() != 0 ) {
					eResult.getReason().append( hdr );
				}
				reason.append( "Attachment matches '").append(aH.getAttachmentFilter()).append("'\r\n");
			}
							
			// Each fired rule sends one alert carrying all its matched reasons. sendAlert logs and
			// swallows failures, so the score counts even when no alert was queued. Rules scored 5
			// and 3 that both fire return 8.
			if ( applyRule == true ) {
				this.sendAlert(fmtEmail, aH, reason.toString());				
				rule_pts = aH.getAlertScore();
			}
			
			totalScore += rule_pts;
			
		}
		
		return totalScore;
	}
	
	private void sendAlert( FormattedEmail fmtEmail, AlertHolder aH, String violationReasons ) {

		// The keys match the ##TOKEN## names in AlertHolder's default body, and recipients are
		// joined with ", ".
		Hashtable ht = new Hashtable(11);

		ht.put( "FRIENDLY_NAME", aH.getFriendlyName());
		ht.put( "IP_ADDRESS", fmtEmail.getSendersIP());
		ht.put( "RECIPIENT", TGlob.arrayToStr(fmtEmail.getAllRecipients(), ", "));
		ht.put( "SENDER", fmtEmail.getFrom());
		ht.put( "SUBJECT", fmtEmail.getSubject());
		ht.put( "VIOLATION_REASON", violationReasons);
		
		String mBody = TGlob.replaceToken( aH.getAlertBody(), ht, "##" );
		
		JavaMailWrapper jM = new JavaMailWrapper();

		try {
			MimeMessage mMsg = null;
			String subject = aH.getAlertSubject() == null ? "" : aH.getAlertSubject();
			
			// With attaching on, the alert wraps the original MIME message through prepareForward.
			// Otherwise a standalone message is built from the filled body and the subject.
			if ( aH.isAttacheOriginal() == true ) {
				mMsg = jM.prepareForward(fmtEmail.getMimeMessage(), aH.getAlertRecipients(), mBody);
			}
			else {
				mMsg = JavaMailWrapper.sendMessage( "", mBody, subject, aH.getAlertRecipients(), "", "", "", "", false, false, null);
			}
			
			// A blank sender removes the From header, which is what JavaMail's setFrom(null) does.
			if ( aH.getAlertSender() != null && aH.getAlertSender().trim().length() != 0 ) {
				mMsg.setFrom( new InternetAddress(aH.getAlertSender()));
			}
			else {
				mMsg.setFrom((javax.mail.Address) null);
			}
			
			// Recipients and subject are set after the message is built, overriding whatever
			// prepareForward or sendMessage put there. InternetAddress.parse takes a
			// comma-separated list and throws on bad syntax, which lands in the catch below.
			mMsg.setRecipients( MimeMessage.RecipientType.TO, InternetAddress.parse(aH.getAlertRecipients()));
			mMsg.setSubject(subject);
			
			// Get rfc822 
			String msgRfcStr = JavaMailWrapper.getRfc822String(mMsg);
			
			// Send to queue
			SmtpQueue.getInstance().pushInQueue( new EmailBodyBytes(msgRfcStr.getBytes()), null );						

			
		} catch ( Exception e ) {
			// Failures end here without rethrowing, so processAlerts carries on with the next
			// rule.
			LoggingFW.log( Level.ERROR_INT, this, "Unable to send policy violation alert. " + e.getMessage());
		}
		
		
	}
	
	private boolean matchesAttachments( List attList, String filter ) {
		
		if ( filter == null || filter.length() == 0 ) {
			return false;
		}
		if ( attList == null || attList.size() == 0 ) {
			return false;
		}
		
        // Each * becomes [ \w]*, so "report*.pdf" turns into "report[ \w]*.pdf". The swap goes
        // through an intermediate marker first. Only attachment filters get this conversion.
        if (filter.indexOf("*") >= 0) {
            String tmp = TGlob.replaceStr(filter, "*", "^^^");
            filter = TGlob.replaceStr(tmp, "^^^", "[ \\w]*");
        }

		for ( int i = 0; i < attList.size(); i++ ) {
			// Each attachment's toString() is tested, and the first hit returns true.
			if ( matchesPattern( ((EmailAttachment)attList.get(i)).toString(), filter ) == true ) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean matchesRecipients( String recipients[], String filter ) {

		if ( recipients == null || recipients.length == 0 ) {
			return false;
		}
		
		// ["a@x", "b@y"] joins to "a@x , b@y , ", which is tested once against the filter. An
		// empty filter is rejected inside matchesPattern.
		StringBuffer sb = new StringBuffer(512);
		for ( int i = 0; i < recipients.length; i++ ) {
			sb.append(recipients[i]).append( " , " );
		}
		
		return matchesPattern( sb.toString(), filter );
	}
	
	/**
	 * Check if the given str matches the given pattern.
	 * 
	 * NOTE: if str or pattern is null or empty then the method returns false
	 * 
	 * @param str
	 * @param pattern
	 * @return Boolean indicating if the given str matches the pattern
	 */	
	private static boolean matchesPattern( String str, String pattern ) {
		// A whitespace-only str is still tested, but a whitespace-only pattern is rejected.
		if ( str == null || str.length() == 0 ) {
			return false;
		}
		if ( pattern == null || pattern.trim().length() == 0 ) {
			return false;
		}
		return PatternMatcher.matches( str, pattern );
        
	}
	
	private boolean matchesIp( AlertHolder aH, String ip ) {
		
		if ( ip == null || ip.trim().length() == 0 ) {
			return false;
		}
		if ( aH.getIpFilter() == null || aH.getIpFilter().trim().length() == 0 ) {
			return false;
		}
		
		// The filter is a comma-separated list of IP prefixes, and the first token that matches
		// returns true.
		TokenHolder th = new TokenHolder( aH.getIpFilter(), "," );
		
		for ( int i = 0; i < th.getTokenCount(); i++ ) {
			String ipPrefix = th.getTokenAt(i);
			// A null or empty token becomes "", and every IP starts with "", so such a token
			// matches all addresses.
			if ( ipPrefix == null || ipPrefix.length() == 0 ) {
				ipPrefix = "";
			}
			int t;
			if ( ( t = ipPrefix.indexOf("*")) != -1 ) {
				ipPrefix = ipPrefix.substring(0,t);
			}
			if ( ip.startsWith(ipPrefix) == true ) {
				return true;
			}
		}
		
		return false;
		
	}

	
	/**
	 * This appends to the current list, and the constructor already calls it once, so calling it
	 * again duplicates every rule.
	 */
	public void readData() {
		AlertAdapter aAdapter = new AlertAdapter( profileId );
		aAdapter.readConfig(this);
	}
	
	/**
	 * Overwrites this profile's file with the current list, using the same profileId-based name as
	 * readData.
	 */
	public void saveData() {
		AlertAdapter aAdapter = new AlertAdapter( profileId );
		aAdapter.saveConfig(this);
	}

}
