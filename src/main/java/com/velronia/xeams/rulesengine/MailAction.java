/*
 * Applies the administrator's chosen handling to a message once the rules engine has classified it
 * as good, spam or possible spam. takeAction is the entry point: it returns early for restored
 * messages and for scores at or above the given threshold. Otherwise it may donate a copy, then
 * runs the action set for that category, which can quarantine, tag the subject in the result,
 * forward a report, or do nothing. Quarantining actions also try a challenge/response to the
 * sender. Forwards and challenge/responses go through SmtpQueue, donations are sent at once with
 * SmtpClient, and the settings come from the AppConfig singleton.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.smtp.SmtpClient;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.SMFrontResourceHandler;
import com.velronia.xeams.util.SmtpQueue;
import com.velronia.xeams.util.VelroniaMail;
import com.velronia.xeams.util.XeamsHttpAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailAction { 

  
   /**
    * Template for challenge/response mails; if the file is missing, sendChallengeResponse
    * downloads it from the update site and saves it here.
    */
   private static final String challengeResponsePath = AppConfig.getConfigPath() + "CResponse.txt"; 
   
   /**
    * Numeric codes stored in goodAction, spamAction and possibleAction and switched on in
    * takeAction; a value outside 1 to 5 makes takeAction return false without acting.
    */
   public static final int ACTION_NOTHING = 1;

   public static final int ACTION_QUARANTINE = 2;

   public static final int ACTION_QUARANTINE_FORWARD = 3;

   public static final int ACTION_CHANGE_SUBJECT = 4;

   public static final int ACTION_CHANGE_SUBJECT_FORWARD = 5;

   /**
    * Display names for the five actions; nothing in this class maps between these strings and the
    * numeric codes.
    */
   public final static String NOTHING = "No action";

   public final static String QUARANTINE = "Quarantine";

   public final static String QUARANTINE_FORWARD = "Quarantine and forward";

   public final static String CHANGE_SUBJECT = "Change subject";

   public final static String CHANGE_SUBJECT_FORWARD = "Change subject and forward";



   /**
    * Defaults: good mail is left alone, spam is quarantined, and possible spam gets a subject tag.
    */
   private int goodAction = ACTION_NOTHING;

   private int spamAction = ACTION_QUARANTINE;

   private int possibleAction = ACTION_CHANGE_SUBJECT;

   private String goodForwardTo = null;

   private String spamForwardTo = null;

   private String possibleForwardTo = null;
   

	private void donateMessage(FormattedEmail emailHolder, EmailCheckResult result, String pathMsg, String donationEmail) { 
		// Donation needs a positive donate setting, an accepted donation permission and a
		// non-empty donation address; otherwise nothing is sent.
		if ( AppConfig.getInstance().getDonate() <= 0 ) // Not requested by the user
			return;
		
		if ( DonationPermissionChecker.getInstance().isDonationAccepted() == false )
			return;
		
		try {
			VelroniaMail sm = new VelroniaMail();
			sm.setByPassHeader(false);
	
			String donorEmail = "donor" + "@" + SMFrontResourceHandler.getDomain();
			// A null donationEmail throws NullPointerException here, which the final catch logs as
			// an error.
			if(donationEmail.length() == 0 || donorEmail.length() == 0)
				return ;
	
			javax.mail.internet.MimeMessage mMsg = sm.createMimeMessage(pathMsg.getBytes());
			// The original sender and recipients are copied into X-SMOrg headers before From, To,
			// CC and BCC are overwritten below, so this order must be kept.
			if(emailHolder.getFrom() != null)
				mMsg.addHeader("X-SMOrgSender", emailHolder.getFrom());
			else 
				mMsg.addHeader("X-SMOrgSender", "NULL");
			if(mMsg.getAllRecipients() != null)
				mMsg.addHeader("X-SMOrgReceiver", sm.getAllRecipients(mMsg, ","));
			mMsg.setFrom(new InternetAddress(donorEmail));  
			mMsg.setRecipient(Message.RecipientType.TO, new InternetAddress(donationEmail));
			// CC and BCC are cleared so that only the donation address is addressed in the copy.
			mMsg.setRecipients(Message.RecipientType.CC, (Address []) null);
			mMsg.setRecipients(Message.RecipientType.BCC, (Address []) null);
			
			mMsg.addHeader("X-BYPSHEADER", "1");
			mMsg.addHeader("X-SMOrgScore", result.getFinalScore() + "");
			mMsg.addHeader("X-SMOrgIP", emailHolder.getSendersIP());
			// Restored or unknown message types get no category header.
			if(result.getMsgType() == RulesProfile.SPAM)
				mMsg.addHeader("X-SMOrgCategory", "Spam");
			else if(result.getMsgType() == RulesProfile.POSSIBLE_SPAM)
				mMsg.addHeader("X-SMOrgCategory", "Possible Spam");
			else if(result.getMsgType() == RulesProfile.GOOD) 
				mMsg.addHeader("X-SMOrgCategory", "Good");					

			mMsg.setReplyTo(null);
			// saveChanges updates the headers before the message is serialized to RFC 822 text.
			mMsg.saveChanges();
			String msg = VelroniaMail.getRfc822String( mMsg );			
			 
			// Sent directly with a 2000 ms socket timeout instead of through SmtpQueue, so the
			// caller waits while the send runs.
			SmtpClient client = new SmtpClient();
			client.setSoTimeout( 2000 );
			client.sendEmail(new EmailBodyBytes( msg.getBytes() ), donationEmail, donorEmail);
			
		} catch (VelroniaException e0) {
			// Expected send failures are logged as debug; anything else is logged as an error with
			// its stack trace.
			LoggingFW.log(Level.DEBUG_INT, this, "Unable to donate message - " + e0.getMessage());
		} catch ( javax.mail.MessagingException ame ) {
			LoggingFW.log(Level.DEBUG_INT, this, "Unable to donate message - " + ame.getMessage());
		} catch ( Exception e ) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e );
		}
	}
   
   
   
   /**
    * Forwards the message with its category and reason to the given address.
    */
   public void forwardEmail(String rawMsg, String addressTo, String reason, int msgType) {

      // POSSIBLE_SPAM, GOOD and SPAM get their own labels (SPAM reads as Quarantined); any other
      // type is labelled Other.
      String classification = "Other";
      switch (msgType) {
         case RulesProfile.POSSIBLE_SPAM:
            classification = "Possible Spam";
            break;
         case RulesProfile.GOOD:
            classification = "Good";
            break;
         case RulesProfile.SPAM:
            classification = "Quarantined";
            break;
         default:
            classification = "Other";
            break;
      }
      // Example: a spam message with reason "bad IP" produces "Email category: Quarantined", a
      // blank line, "Reason:", then "bad IP" and the note that the original is attached.
      String reasonPopulated = "Email category: " + classification + "\nReason:\n\n" + reason +
         "\n\nThe original message is attached";

      VelroniaMail sm = new VelroniaMail();

      try {
         MimeMessage forward = sm.prepareForward(rawMsg, addressTo, reasonPopulated);
         // The sender is adminUser at the product domain, with the product name plus " Admin" as
         // the display name.
         forward.setFrom(new InternetAddress("adminUser" + "@" + SMFrontResourceHandler.getDomain(),
            SMFrontResourceHandler.getProductName() + " Admin"));

         String msg = JavaMailWrapper.getRfc822String( forward );		
         SmtpQueue smtpQ = SmtpQueue.getInstance();
         // Queued, not sent here; encoding and messaging failures are logged as warnings and never
         // reach takeAction.
         smtpQ.pushInQueue( new EmailBodyBytes( msg.getBytes() ), null );
      } catch (UnsupportedEncodingException e) {
         LoggingFW.log( Level.WARN_INT, this, "Unable to forward message to " + addressTo + ". Message: " + e.getMessage() );
      } catch (MessagingException e) {
         LoggingFW.log( Level.WARN_INT, this, "Unable to forward message to " + addressTo + ". Message: " + e.getMessage() );
      }
   }

   /**
    * @return
    *    Returns indication about whether this method quarantined the email or not.  It is <code>true</code> if it quarantined.
    */
   public boolean takeAction(FormattedEmail emailHolder, EmailCheckResult result, String pathMsg, int scoreThreshold ) { 

		// Appended before any branching, so the 554 text is added whatever the outcome below.
		if ( AppConfig.getInstance().isSendSMTPErrorWhenQuarantined() )
			result.getSmtpErrorMsg().append("554 " + AppConfig.getInstance().getSmtpErrorMessage());
				
      // Restored messages skip donation and every action.
      if ( result.getMsgType() == RulesProfile.RESTORED )
         return false;

      // Example: with a threshold of 80, a score of 85 returns true here, before any donation,
      // challenge/response or configured action.
      if ( result.getFinalScore() >= scoreThreshold )
         return true;

      if (result.getMsgType() == RulesProfile.GOOD) {
      	
      	if ( AppConfig.getInstance().isDonateGood() )
      		donateMessage(emailHolder, result, pathMsg, AppConfig.getInstance().getDonationEmail());      		
      	
         // Forwarding uses getGoodForwardTo, which gives "" when no address was set.
         switch (getGoodAction()) {
            case ACTION_NOTHING: // In fact this is keep in Inbox
               return false; // Indicate that message was not quarantined

            case ACTION_QUARANTINE_FORWARD:
               sendChallengeResponse(emailHolder, result);  // Just send challenge/response to the sender
               forwardEmail(pathMsg, getGoodForwardTo(), result.getReason().toString(), result.getMsgType());
               return true; // This is quarantined

            case ACTION_QUARANTINE:
               sendChallengeResponse(emailHolder, result);
               return true; // This is quarantined

            case ACTION_CHANGE_SUBJECT:
               // Appends "[tag] subject" to the result buffer, so a tag "Good" and subject "Hi"
               // give "[Good] Hi" after any text already in it.
               result.getModifiedSubject().append("[").append(AppConfig.getInstance().getGoodSubject()).append("] ").append(emailHolder.getRawSubject());
               return false; // Indicate that message was not quarantined

            case ACTION_CHANGE_SUBJECT_FORWARD:
               result.getModifiedSubject().append("[").append(AppConfig.getInstance().getGoodSubject()).append("] ").append(emailHolder.getRawSubject());
               forwardEmail(pathMsg, getGoodForwardTo(), result.getReason().toString(), result.getMsgType());
               return false; // Indicate that message was not quarantined
         }
      } else if (result.getMsgType() == RulesProfile.SPAM) {
      	
      	if ( AppConfig.getInstance().isDonateSpam() )
      		donateMessage(emailHolder, result, pathMsg, AppConfig.getInstance().getDonationEmail());      		      	
      	
         // Same handling as the good branch, but with the spam action, spam subject tag and spam
         // forward address.
         switch (getSpamAction()) {
            case ACTION_NOTHING: // In fact this is keep in Inbox
               return false; // Indicate that message was not quarantined

            case ACTION_QUARANTINE_FORWARD:
            	sendChallengeResponse(emailHolder, result);  // Just send challenge/response to the sender
					forwardEmail(pathMsg, getSpamForwardTo(), result.getReason().toString(), result.getMsgType());
					return true; // This is quarantined
            
            case ACTION_QUARANTINE:
            	sendChallengeResponse(emailHolder, result);
               return true; // This is quarantined

            case ACTION_CHANGE_SUBJECT:
               result.getModifiedSubject().append("[").append(AppConfig.getInstance().getSpamSubject()).append("] ").append(emailHolder.getRawSubject());
               return false; // Indicate that message was not quarantined

            case ACTION_CHANGE_SUBJECT_FORWARD:
               result.getModifiedSubject().append("[").append(AppConfig.getInstance().getSpamSubject()).append("] ").append(emailHolder.getRawSubject());
               forwardEmail(pathMsg, getSpamForwardTo(), result.getReason().toString(), result.getMsgType());
               return false; // Indicate that message was not quarantined
         }
      } else if (result.getMsgType() == RulesProfile.POSSIBLE_SPAM) {
      	
      	if ( AppConfig.getInstance().isDonatePossibleSpam() )
      		donateMessage(emailHolder, result, pathMsg, AppConfig.getInstance().getDonationEmail());      		      	
      	
         // Same handling again, with the possible-spam action, tag and forward address.
         switch (getPossibleAction()) {
            case ACTION_NOTHING: // In fact this is keep in Inbox
               return false; // Indicate that message was not quarantined

            case ACTION_QUARANTINE_FORWARD:
         		sendChallengeResponse(emailHolder, result);  // Just send challenge/response to the sender
            	forwardEmail(pathMsg, getPossibleForwardTo(), result.getReason().toString(), result.getMsgType());
               return true; // This is quarantined

            case ACTION_QUARANTINE:
         		sendChallengeResponse(emailHolder, result);
               return true; // This is quarantined

            case ACTION_CHANGE_SUBJECT:
               result.getModifiedSubject().append("[").append(AppConfig.getInstance().getPossibleSpamSubject()).append("] ").append(emailHolder.getRawSubject());
               return false; // Indicate that message was not quarantined

            case ACTION_CHANGE_SUBJECT_FORWARD:
               result.getModifiedSubject().append("[").append(AppConfig.getInstance().getPossibleSpamSubject()).append("] ").append(emailHolder.getRawSubject());
               forwardEmail(pathMsg, getPossibleForwardTo(), result.getReason().toString(), result.getMsgType());
               return false; // Indicate that message was not quarantined
         }
      } else {
         // Reached for message types other than good, spam, possible spam and restored; the method
         // then returns false.
         LoggingFW.log( Level.ERROR_INT, this, "Invalid value for theResult.msgType was passed in MailAction.takeAction() method");
      }
      return false; // By default, assume that no message was quarantined
   }

   

	/**
	 * Sends challenge/response to the sender.
	 */
	private void sendChallengeResponse(FormattedEmail messageHolder, EmailCheckResult result ) {

		// Skipped entirely when challenge/response is disabled or the score is at or above its own
		// threshold.
		if ( AppConfig.getInstance().isChallengeResponseEnabled() == false ) // Not requested by the user
			return;

		if( result.getFinalScore() >= AppConfig.getInstance().getChallengeResponseThreshold() )
			return;
		
		// Values substituted into the challenge/response template
		Hashtable theReplaceMap = new Hashtable(11); 
		
		File pathToCResponse = new File( challengeResponsePath );
		
		//
		// Check if challenge/response template does exist on the system 
		// If not, then try to download it from the update site
		// If can not then return
		//
		if(! pathToCResponse.exists()){
			// An empty or null download counts as missing, and then nothing is sent.
			String res = XeamsHttpAgent.fetchUrlThroughProxy(com.velronia.xeams.util.SMFrontResourceHandler.getUpdateURL() + "CResponse.txt");
			if(res != null && res.length() > 0) {
				TGlob.saveToFile(pathToCResponse, res);
			} else {
				LoggingFW.log( Level.ERROR_INT, this, "Challenge response is enabled for but CResponse.txt file was not found. Cannot proceed with challenge/response" );
				return;
			}
		}		
		
		String fromEmail = messageHolder.getFromEmail();
		// Without a sender address there is nowhere to reply to, so the method stops.
		if (fromEmail == null || fromEmail.trim().length() == 0 ) {
			LoggingFW.log( Level.DEBUG_INT, this, "Wanted to send challenge/response but no FROM found in " + result.getLocalFileName());
			return;
		}
		
		theReplaceMap.put( "ProductName",com.velronia.xeams.util.SMFrontResourceHandler.getProductName() );		

		String toAllRecipients[] = messageHolder.getAllRecipients();
		// Needs at least one recipient; the first one fills the Recipient placeholder.
		if ( toAllRecipients == null || toAllRecipients.length <= 0 ) {
			LoggingFW.log( Level.DEBUG_INT, this, "Recipient list is null in file " + result.getLocalFileName());
			return;
		} else {
			theReplaceMap.put("Recipient", toAllRecipients[0]);
		}
		
		StringBuffer toAllRecipientsDelimited = new StringBuffer(256);
		for ( int i=0; i < toAllRecipients.length; i++ ) {
         if ( toAllRecipients[i] == null )
            continue;

         /*
          	if the recipient address contains the same as the from email then don't send 
          	aChallenge and response back to him.
         */
         if ( toAllRecipients[i].toLowerCase().indexOf( fromEmail.toLowerCase() ) >= 0 ) 
         	return; //don't send the challengeRespond
         	
         // Each name is followed by ", ", so the list ends with a trailing separator.
         toAllRecipientsDelimited.append(toAllRecipients[i]).append(", ");
      }
		
		
		
		theReplaceMap.put( "AllRecipient", toAllRecipientsDelimited.toString());
		theReplaceMap.put("Subject", messageHolder.getSubject());
		
		// A missing sent date shows as Unknown in the template.
		if (messageHolder.getSentDate() == null ) 
			theReplaceMap.put("MessageDate", "Unknown");
		else
			theReplaceMap.put("MessageDate", messageHolder.getSentDate().toString());
		
		theReplaceMap.put("NumArchive", AppConfig.getInstance().getArchiveAfter() + "");

      // The template is filled from theReplaceMap; the subject is the restore prefix followed by
      // the local file name.
      String bodyCResponse = com.velronia.commons.util.TGlob.includeFile( challengeResponsePath, theReplaceMap );
		String subjectCResponse = RulesProfile.MSG_RESTORE_SUBJECT + result.getLocalFileName();

		String ccResponse = "";
		String bccResponse = "";		
		// The configured challenge/response address is passed both as replyToResponse and as
		// virusScannerEmailAddress, while cc and bcc are empty.
		String replyToResponse = AppConfig.getInstance().getChallengeResponseEmail(); // reply to email
		String virusScannerEmailAddress = replyToResponse;
		boolean isReplyToMailingList = false;
		boolean isContainingVirusEmailAddress = false;
		String altMultiPartMessage = null;
		
		try {						
	
			MimeMessage outMessage = VelroniaMail.sendMessage( "",
																	   bodyCResponse,
																	   subjectCResponse,
																	   fromEmail,
																	   bccResponse,
																	   ccResponse,
																	   replyToResponse,
																	   virusScannerEmailAddress,
																	   isReplyToMailingList,
																	   isContainingVirusEmailAddress,
																	   altMultiPartMessage);	
			String msg = VelroniaMail.getRfc822String(outMessage);
         SmtpQueue smtpQ = SmtpQueue.getInstance();
         // Queued like forwards. Only VelroniaException is caught, so runtime exceptions reach
         // the caller.
         smtpQ.pushInQueue(new EmailBodyBytes(msg.getBytes()), null);
		} catch(VelroniaException e1) { 
			LoggingFW.log( Level.WARN_INT, this, e1.getMessage() );
		}
	}





	// ============================================================================
	// =============================================== Getters and Setters
	// ============================================================================

	public int getGoodAction() {
		// Setters accept any int; an unknown value falls through the switch in takeAction, which
		// then returns false.
		return goodAction;
	}


	public String getGoodForwardTo() {
		// Returns "" instead of null, so forwardEmail always receives a non-null address.
		if ( goodForwardTo == null )
			return "";
		return goodForwardTo;
	}


	public int getPossibleAction() {
		return possibleAction;
	}


	public String getPossibleForwardTo() {
		if (possibleForwardTo == null)
			return "";
		return possibleForwardTo;
	}


	public int getSpamAction() {
		return spamAction;
	}


	public String getSpamForwardTo() {
		if (spamForwardTo == null)
			return "";
		return spamForwardTo;
	}


	public void setGoodAction(int goodAction) {
		this.goodAction = goodAction;
	}


	public void setGoodForwardTo(String goodForwardTo) {
		this.goodForwardTo = goodForwardTo;
	}


	public void setPossibleAction(int possibleAction) {
		this.possibleAction = possibleAction;
	}


	public void setPossibleForwardTo(String possibleForwardTo) {
		this.possibleForwardTo = possibleForwardTo;
	}


	public void setSpamAction(int spamAction) {
		this.spamAction = spamAction;
	}


	public void setSpamForwardTo(String spamForwardTo) {
		this.spamForwardTo = spamForwardTo;
	}

}
