/*
 * Replays messages stored on disk from an earlier run. process hands this object and the first-run
 * time to a LeftOverRunner on a new thread. processLeftOverFiles passes each file in the left over
 * folder to sendLeftOverFile. That method tags the message with a fresh X-LCID and checks it
 * against rules profile 1. Unless it is spam, it queues one copy per X-SMRecipient address in
 * SmtpQueue.
 */
package com.velronia.xeams.util;

import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.EmailCheckResult;
import com.velronia.xeams.rulesengine.EmailMsgHolder;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class LeftOverProcessor 
{
	/**
	 * Parses the header block with InternetHeaders and joins repeated headers with commas; a
	 * missing header or a parse error gives an empty string, never null.
	 */
	private String getMailHeader(String header, String headers)
	{
		String vals = null;
		try 
		{
			InternetHeaders h = new InternetHeaders(TGlob.strToInputStream(headers));
			if((vals = h.getHeader(header, ",")) != null)
				return vals;
			
		} catch (MessagingException mse) 
		{
			LoggingFW.log(Level.ERROR_INT, this, mse.getMessage(), mse);
		}
		return "";
	}
	/**
	 * Processes a stored e-mail through the rules engine, then queues it for SMTP delivery unless it is spam.
	 * The file is deleted afterwards.
	 */
 	final boolean sendLeftOverFile(File f)
	{
		RulesProfile profile = REProfileManager.getInstance().getProfile(1);

		byte[] data = null;
		try {
			data = TGlob.readFileToBytes(f);
		} catch (IOException ex) {
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage(), ex);
			return false;
		}
        int lcid = SequenceGenerator.getInstance().nextNumber("XeamsLCID");
        EmailBodyBytes email = new EmailBodyBytes(data);
        // The header is set before the headers and raw bytes are read below, so both carry the
        // same number that setLcid stores.
        email.replaceHeader("X-LCID", String.valueOf(lcid), true);
        
        String headers = email.getMessageHeader();
        EmailMsgHolder emh = new EmailMsgHolder(email.getRawEmail());
		String hd = getMailHeader("X-SMRecipient", headers);
		TokenHolder th = new TokenHolder(hd, ",");
		// Recipients come only from the comma-separated X-SMRecipient header, and one queue entry
		// is pushed per token.
		List recipients = th.getTokenList();
		emh.setLcid(lcid);
		emh.setRecipients(recipients);
		emh.setSaveMetrics(true);
		emh.setSenderIP("");
		emh.setUserAuthenticated(false);
		emh.setSenderEmail(JavaMailWrapper.getSendersEmail(getMailHeader("From", headers)));
		emh.setRelay(false);

		EmailCheckResult ecr = new EmailCheckResult();
		boolean spam = profile.isSpam(emh, ecr);

		if((!spam) && ecr.getModifiedBody() != null && ecr.getModifiedBody().length > 0)
			email.setRawEmail(ecr.getModifiedBody());

		// This runs after any body swap, so a new subject lands on the rewritten message.
		if((!spam) && ecr.getModifiedSubject() != null 
		   && ecr.getModifiedSubject().length() > 0)
			email.replaceHeader("Subject", ecr.getModifiedSubject().toString(), true);
	
		
	    if(! spam)
	    {
			for(int i = 0; i < recipients.size(); i ++)
			{
				SmtpQueue.getInstance().pushInQueue(email, 
				  ((String) recipients.get(i)).toString());
				LoggingFW.log(Level.INFO_INT, this, "Sending file that was left over from last run. File name = " + f.getName());  
			}	
	    }
	    // This is reached for spam and clean mail alike, so true means the file was read, not that
	    // it was sent; a read failure returns earlier and leaves the file in place.
	    f.delete();
	    return true;
	}
	public void process(long timeOfFirstRun)
	{
		LeftOverRunner lor = new LeftOverRunner(this, timeOfFirstRun);
		new Thread(lor).start();
	}

	/**
	 * Sends every left over file; the folder is removed only if all of them were handled.
	 */
	void processLeftOverFiles()
	{
		File dir = new File(RulesProfile.LEFTOVER_MSG_PATH);
		File[] files = dir.listFiles(new LeftOverFileFilter(this));
		// listFiles gives null when the folder is missing or unreadable.
		if(files == null)
			return;

		boolean allProcessed = true;
		for(int i = 0; i < files.length; i ++)
		{
			if(! sendLeftOverFile(files[i]))
				allProcessed = false;
		}
		// One unreadable file keeps the whole folder, while an empty folder is removed at once.
		if(allProcessed)
			DirectoryIO.delete(dir);
	}
  }
