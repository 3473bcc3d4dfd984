/*
 * Filter that scores a message by its attachments. Each attachment whose name ends in .zip has its
 * entry names checked by searchForVirus, and an .exe name with an audio content type scores at
 * once. If no attachment matches, the whole raw message is sent to the configured scan daemon
 * through scanWithClamAV. The first match writes a reason to buf and returns weight; otherwise the
 * result is 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClamAVClient;
import com.velronia.commons.util.Zipper;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.EmailAttachment;
import com.velronia.xeams.util.VelroniaMail;

import java.net.UnknownHostException;
import java.util.List;

import javax.mail.MessagingException;

public class VirusDetector extends CustomFilter {

	public int parseMessage(final EmailMessage message, final StringBuffer buf, final SMProfile profile, final MessageDetail md) {
		FormattedEmail fm = (FormattedEmail) message;
		List list = fm.getAttachments();
		// Returning here also skips the daemon scan, since that scan runs only after the loop.
		if (list == null || list.size() == 0)
			return 0;

		EmailAttachment ea;
		int i;
		for (i = 0; i < list.size(); i++) {
			ea = (EmailAttachment) list.get(i);
			
			// For zipped files
			String fileName = ea.getFileName();
			// This suffix test is case-sensitive, while the .exe test below lowercases the name
			// first.
			if (fileName.endsWith(".zip"))
				if (searchForVirus(fileName, fm, buf))
					return weight;
			
			// Audio files shouldn't have .exe extensions
			if (ea.getFileName().toLowerCase().endsWith(".exe") && ea.getContentType().toLowerCase().startsWith("audio")) {
				printScoreString(buf, weight, "An attached .exe file appears to be an audio file.");
				return weight;
			}
		}

		// Scan attachments with ClamAV if enabled
		if (scanWithClamAV(fm.getOriginalRawMessage(), buf, weight))
			return weight;
		
		return 0;
	}

	public String getFilterName() {
		return "Virus Detector";
	}

	public String getFilterDescription() {
		return "Searches for viruses in attached files";
	}

	
	protected boolean searchForVirus(String fileName, FormattedEmail fm, StringBuffer buf) {
		try {
			// The archive is taken from the MIME message by attachment name, and Zipper returns
			// its entry names, which the loop casts to String.
			byte[] zipBytes = VelroniaMail.extractFileFromEmail(fm.getMimeMessage(), fileName);
			List fileList = Zipper.extractContents(zipBytes);
			if (fileList == null)
				return false;
			
			// Check the name of each file in the archive
			for (int i = 0; i < fileList.size(); i++) {
				String fName = (String) fileList.get(i);
				if (fName == null)
					continue;

				String file = fName;
				// Entry names ending in .scr, .pif, .com or .vbs, in any case, are set to null so
				// the test below flags them. A name is also flagged when its first run of five
				// spaces starts after the first character, e.g. a single letter followed by five
				// spaces and .exe gives indexOf 1.
				if (file != null && file.length() != 0 && (
						file.toLowerCase().endsWith(".scr") ||
						file.toLowerCase().endsWith(".pif") ||
						file.toLowerCase().endsWith(".com") ||
						file.toLowerCase().endsWith(".vbs"))
				)
				file = null;
				
				// File names containing a run of spaces are treated as harmful
				if (file == null || file.indexOf("     ") > 0) {
					printScoreString(buf, weight, "A harmfull zipped file is attached.");
					return true;
				}
				
			}
		} catch (VelroniaException e) {
			// A VelroniaException with code 200 is not logged; any VelroniaException ends the
			// check with false.
			if (e.getErrorCode() != 200)
				LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
		}
		return false;
	}

	/**
	 * Scans content of a message with ClamAV if enabled.
	 */
	private boolean scanWithClamAV(final byte[] rawMessage, final StringBuffer buf, final int score) {
		String host = AppConfig.getInstance().getClamAVHost();
		// A null or blank host turns the daemon scan off.
		if (host == null || host.trim().length() == 0)
			return false;
		
		try {
			// Any failure while connecting or scanning is logged and counts as not infected, so
			// this step then adds nothing to the score.
			ClamAVClient client = new ClamAVClient(host, AppConfig.getInstance().getClamdPort());
			try {
				StringBuffer virusName = new StringBuffer();
				// isInfected fills virusName, which is appended to the reason text.
				if (client.isInfected(rawMessage, virusName)) {
					printScoreString(buf, score, "A virus found in an attachment: " + virusName);
					return true;
				}
			} catch (MessagingException e) {
				LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
			}
		} catch (UnknownHostException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Host name for ClamAV is invalid. " + e.getMessage());
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, "Error occurred during communication with ClamAV. " + e.getMessage());
		}

		return false;
	}


}
