package com.velronia.xeams.rulesengine.custom;

import profile.Attachment;
import app.profile.MailSender;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.AnalyzedMessage;

import common.ArchiveUtils;
import common.ClamAVClient;
import app.common.CommonUtils;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;

/**
 * VirusDetector is a custom plug-in that detects and blocks viruses in the
 * email attachments.
 */
public class VirusDetector extends CustomFilter {

	private static List<String> blockedExtensions;

	static {
		// Runs once when the class loads, so edits to badExtensions.txt take effect only after a
		// reload. If the file is missing or unreadable, the built-in list below is used instead.
		File extensionsFile = new File(AppConfig.getConfigPath(), "badExtensions.txt");
		String extensionsStr = "";
		// The action is to read configuration information from the config file.
		// If there is any problem reading configuration information, then
		// continue with in-memory help.
		if (extensionsFile.exists()) {
			try {
				extensionsStr = CommonUtils.getFileContents(extensionsFile);
				extensionsStr = extensionsStr.trim();
			} catch (Exception ioe) {
				LoggingFW.log(40000, "VirusDetector", "Unable to read badExtensions.txt " + ioe.getMessage());
				extensionsStr = ".scr,.pif,.js,.html,.htm,.bin,.com,.vbs,.wsf,.hta"; // In case of any trouble, revert to default
			}
		} else {
			extensionsStr = ".scr,.pif,.js,.html,.htm,.bin,.com,.vbs,.wsf,.hta";
		}
		// Comma-separated, for example ".scr,.pif". Every entry is matched as a suffix of a
		// lower-cased archive entry name, so entries need to be lower case.
		blockedExtensions = CommonUtils.csvToList(extensionsStr);
	}

	/*
	 * @see com.velronia.xeams.plugin.CustomFilter#parseMessage(com.velronia.xeams.plugin.EmailMessage, java.lang.StringBuffer,
	 * com.velronia.xeams.plugin.SMProfile, com.velronia.xeams.plugin.MessageDetail)
	 */
	@Override
	public int parseMessage(EmailMessage yourMailMessage, StringBuffer sbMessage, SMProfile objSMProfile, MessageDetail objMessageDetail) {

		// Get a handle to the object that implements the EmailMessage interface
		AnalyzedMessage analyzedMessage = (AnalyzedMessage) yourMailMessage;
		List<Attachment> listAttachments = analyzedMessage.getAttachments();
		// A message with no attachments is never scored by this filter, not even by ClamAV.
		if (listAttachments == null || listAttachments.size() == 0) {
			return 0;
		}

		// Optionally, if a user had configured this plug-in, he might have 
		// provided server address and port number for ClamAV server 
		if (scanWithClamAV(analyzedMessage.getOriginalRawMessage(), sbMessage, weight, listAttachments)) {
			return weight;
		}

		for (int i = 0; i < listAttachments.size(); i++) {
			Attachment attachment = listAttachments.get(i);
			String attachmentReferenceId = attachment.getFileName(false);

			// Checking for a tricky attachment name
			if (attachmentReferenceId.equalsIgnoreCase("TRICKY_FILE_NAME.BAD")) {
				String sMessage = "An attached file contains a tricky name to avoid detection.";
				printScoreString(sbMessage, weight, sMessage);
				return weight;
			}
			String sAttachmentFileName = attachment.getFileName(true).toLowerCase();

			// Check for zipped file.
			if (sAttachmentFileName.endsWith(".zip")) {
				// For zip attachments, any entry with a blocked extension scores the whole
				// message.
				boolean foundHarmfulFileInTheZippedFile = searchForVirus(attachmentReferenceId, analyzedMessage, sbMessage);
				if (foundHarmfulFileInTheZippedFile) {
					return weight;
				}
			}

			// An exe file that appears to be an audio file can be a bad file.
			if (sAttachmentFileName.endsWith(".exe")) {
				// Only flagged when an .exe name comes with an audio content type. A plain .exe is
				// not scored here.
				String sContentType = attachment.getContentType().toLowerCase();
				if (sContentType.startsWith("audio")) {
					String sMessage = "An attached .exe file appears to be an audio file.";
					printScoreString(sbMessage, weight, sMessage);
					return weight;
				}
			}
		} // End of the for loop
		return 0;
	}// End of the method parseMessage

	@Override
	public String getFilterName() {
		return "Virus Detector";
	}

	@Override
	public String getFilterDescription() {
		return "Searches for viruses in attached files";
	}

	protected boolean searchForVirus(String attachmentReferenceId, AnalyzedMessage message, StringBuffer buffer) {
		try {
			byte[] attachmentBytes = MailSender.getAttachmentBytes(message.getMimeMessage(), attachmentReferenceId);

			List<String> entryList = ArchiveUtils.listEntries(attachmentBytes);
			// An empty or missing listing, or one with 15 or more entries, is never flagged.
			if (entryList == null || entryList.size() >= 15 || entryList.size() <= 0) { // With 15 or more entries, not worrying
																				// about it
				return false;
			}
			int noOfBadFiles = 0;
			for (int z = 0; z < entryList.size(); z++) {
				String zipEntry = entryList.get(z);
				if (zipEntry == null) {
					continue;
				}
				zipEntry = zipEntry.toLowerCase();

				// Very naive checking: if the file extension is a bad one, flag it
				boolean safeFile = true;
				if (zipEntry != null && zipEntry.length() != 0) {
					boolean containsTrailingFileType = zipEntry.indexOf('/') > 0 || zipEntry.indexOf('\\') > 0;
					for (String iterable_element : blockedExtensions) {
						if ((iterable_element.equals(".htm") || iterable_element.equals(".html"))
								&& containsTrailingFileType) {
							continue;
						}
						if (zipEntry.endsWith(iterable_element)) {
							safeFile = false;
							break;
						}
					}
				}
				// Five spaces in a row after the first character also count, as in "a.txt
				// .scr".
				if (!safeFile || zipEntry.indexOf("     ") > 0) {
					noOfBadFiles++;
				}
			}// End of the for loop

			if (noOfBadFiles > 0) {
				printScoreString(buffer, weight, "A harmful zipped file is attached.");
				return true;
			}
			return false;
		} catch (VelroniaException Se) {
			// Errors with code 200 return false without logging. All other codes are logged.
			if (Se.getErrorCode() != 200) {
				LoggingFW.log(40000, this, Se.getMessage());
			}
			return false;
		}
	}

	/**
	 * Scans the raw message and then each attachment with a ClamAV server.
	 */
	private boolean scanWithClamAV(byte[] originalRawMessage, StringBuffer buffer, int score, List<Attachment> listAttachments) {
		String clamAV_Host = AppConfig.getInstance().getClamAVHost();
		if (clamAV_Host == null || clamAV_Host.trim().length() == 0) {
			return false;
		}
		try {
			ClamAVClient clamAv = new ClamAVClient(clamAV_Host, AppConfig.getInstance().getClamdPort());
			try {
				StringBuffer resultAttachment = new StringBuffer();
				// The whole raw message is scanned first. Each attachment is scanned only if that
				// scan is clean, and the first hit wins.
				if (clamAv.scan(originalRawMessage, resultAttachment, null)) {
					String resultStr = resultAttachment.toString().replace(';', '.');
					if (resultStr.toLowerCase().startsWith("stream:")) {
						// Drops the 7-character "stream:" prefix, so "stream: X FOUND" becomes " X
						// FOUND".
						resultStr = resultStr.substring(7);
					}
					String sMessage = "A virus found: " + CommonUtils.fixHtmlString(resultStr);
					printScoreString(buffer, score, sMessage);
					return true;
				} else { // Now scan each file
					for (Attachment iterable_element : listAttachments) {
						Attachment attachment = iterable_element;
						// Clears the previous attachment's result before the buffer is reused.
						resultAttachment.setLength(0);
						if (clamAv.scan(attachment.getContent(), resultAttachment, attachment.getFileName(true))) {
							String resultStr = resultAttachment.toString().replace(';', '.');
							if (resultStr.toLowerCase().startsWith("stream:")) {
								resultStr = resultStr.substring(7);
							}
							String sMessage = "Detected a virus infected attachment: " + CommonUtils.fixHtmlString(resultStr);
							printScoreString(buffer, score, sMessage);
							return true;
						}
					}
					return false;
				}
			} catch (MessagingException me) {
				LoggingFW.log(40000, this, me.getMessage());
				return false;
			}
		} catch (UnknownHostException uhe) {
			LoggingFW.log(40000, this, "Host name for ClamAV is invalid. " + uhe.getMessage());
			return false;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Error occurred during communication with ClamAV. " + e.getMessage());
			return false;
		}
	}

}
