/*
 * Flags a message when one of its .zip attachments holds at most one non-folder entry and that
 * entry's name ends in .exe, .scr, .pif or .com. parseMessage walks the attachments in order and,
 * for each .zip, hands its reference name to searchForExe, which loads the bytes from the MIME
 * message and lists the archive entries. The first hit puts the entry name in a buffer, writes a
 * scored explanation and returns the filter weight; otherwise the result is 0.
 */
package com.velronia.xeams.rulesengine.custom;

import profile.Attachment;
import app.profile.MailSender;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.AnalyzedMessage;

import common.ArchiveUtils;
import app.common.CommonUtils;

import java.util.List;

/**
 * Looks for an executable file inside a zipped attachment.
 */
public class ZippedExe extends CustomFilter {

	@Override
	public String getFilterDescription() {
		return "Searched for an EXE file inside a zipped file";
	}

	@Override
	public String getFilterName() {
		return "Zipped Executible";
	}

	@Override
	public int parseMessage(EmailMessage yourMailMessage, StringBuffer sbMessage, SMProfile objSMProfile, MessageDetail objMessageDetail) {

		// Get a handle to the object that implements the EmailMessage interface
		AnalyzedMessage analyzedMessage = (AnalyzedMessage) yourMailMessage;
		List<Attachment> listAttachments = analyzedMessage.getAttachments();
		if (listAttachments == null || listAttachments.size() == 0) {
			return 0;
		}

		for (int i = 0; i < listAttachments.size(); i++) {
			Attachment attachment = listAttachments.get(i);
			// The name from getFileName(false) is the key for looking up the attachment bytes,
			// while the lowercased getFileName(true) name only drives the .zip test and the
			// message text.
			String attachmentReferenceId = attachment.getFileName(false);
			String sAttachmentFileName = attachment.getFileName(true).toLowerCase();
			if (sAttachmentFileName.endsWith(".zip")) {
				StringBuffer namesOfTheExe = new StringBuffer();
				boolean foundAnExe = searchForExe(attachmentReferenceId, analyzedMessage, namesOfTheExe);
				if (foundAnExe) {
					String sMessage = "A zipped file, <b>" + CommonUtils.fixHtmlString(sAttachmentFileName) + "</b>, found containing <b>"
							+ CommonUtils.fixHtmlString(namesOfTheExe.toString()) + "</b>, which is an executible.";
					printScoreString(sbMessage, weight, sMessage);
					return weight;
				}
			}
		} // End of the for loop
		return 0;
	}

	protected boolean searchForExe(String attachmentReferenceId, AnalyzedMessage message, StringBuffer executibles) {
		try {
			// Missing bytes are logged and the attachment counts as clean.
			byte[] attachmentBytes = MailSender.getAttachmentBytes(message.getMimeMessage(), attachmentReferenceId);
			if (attachmentBytes == null) {
				LoggingFW.log(40000, this, "An expected attached file was not found. FileName: " + attachmentReferenceId);
				return false;
			}

			List<String> listZippedEntries = ArchiveUtils.listEntries(attachmentBytes);

			// Count the entries that are not folders
			int iNoOfEntries = 0;
			for (int z = 0; z < listZippedEntries.size(); z++) {
				// Trimmed entries ending in '/' or '\\' are folders and are not counted; ["dir/",
				// "dir/a.exe"] gives 1 and the scan goes on, while ["a.exe", "b.txt"] gives 2 and
				// returns false.
				if (!((String) listZippedEntries.get(z)).trim().endsWith("/") && !((String) listZippedEntries.get(z)).trim().endsWith("\\")) {
					iNoOfEntries++;
				}
			}
			// More than one real file is not treated as a zipped executable
			if (iNoOfEntries > 1) {
				return false;
			}

			if (listZippedEntries != null) {
				for (int z = 0; z < listZippedEntries.size(); z++) {
					String zipEntryFile = (String) listZippedEntries.get(z);
					if (zipEntryFile == null) {
						continue;
					}
					// The test ignores case, and the first match ends the search, so the buffer
					// holds exactly one entry name.
					if (zipEntryFile.toLowerCase().endsWith(".exe") || zipEntryFile.toLowerCase().endsWith(".scr")
							|| zipEntryFile.toLowerCase().endsWith(".pif") || zipEntryFile.toLowerCase().endsWith(".com")) {
						executibles.append(zipEntryFile);
						return true;
					}
				}
				return false;
			} else {
				return false;
			}

		} catch (VelroniaException Se) {
			// Code 200 returns false without a log entry; any other code is logged first.
			if (Se.getErrorCode() != 200) {
				LoggingFW.log(40000, this, Se.getMessage());
			}
			return false;
		}
	}

}// End of the class
