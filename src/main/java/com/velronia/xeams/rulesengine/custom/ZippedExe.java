/*
 * Filter that scores a message when a .zip attachment holds an .exe entry. parseMessage walks the
 * attachments in order and passes each .zip name to searchForExe. That method extracts the archive
 * from the MIME message and checks its entry names. The first match writes a reason to buf and
 * returns weight; otherwise the result is 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Zipper;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.EmailAttachment;
import com.velronia.xeams.util.VelroniaMail;

import java.util.List;

public class ZippedExe extends CustomFilter {

	public String getFilterDescription() {
		return "Searched for an EXE file inside a zipped file";
	}

	public String getFilterName() {
		return "Zipped Executible";
	}

	public int parseMessage(final EmailMessage message, final StringBuffer buf, final SMProfile profile, final MessageDetail md) {
		FormattedEmail fm = (FormattedEmail) message;
		List list = fm.getAttachments();
		if (list == null || list.size() == 0)
			return 0;

		EmailAttachment ea;
		int i;
		for (i = 0; i < list.size(); i++) {
			ea = (EmailAttachment) list.get(i);
			String fileName = ea.getFileName();
			// The suffix test is case-sensitive, so an attachment named with .ZIP is never opened.
			if (fileName.endsWith(".zip"))
				if (searchForExe(fileName, fm, buf)) {
					// Zipped files with exe inside are bad
					printScoreString(buf, weight, "A zipped file found containing an executible file.");
					return weight;
				}
		}

		return 0;
	}

	protected boolean searchForExe(String fileName, FormattedEmail fm, StringBuffer buf) {
		try {
			byte[] zipBytes = VelroniaMail.extractFileFromEmail(fm.getMimeMessage(), fileName);
			List fileList = Zipper.extractContents(zipBytes);
			// Only archives with at most one entry are checked further; a two-entry archive
			// returns false even when one entry is an .exe.
			if (fileList.size() > 1)
				return false;
			
			// Look for an .exe file
			if (fileList == null)
				return false;
			for (int i = 0; i < fileList.size(); i++) {
				String fName = (String) fileList.get(i);
				if (fName == null)
					continue;
				// Entry names are lowercased first, so .EXE matches as well.
				if (fName.toLowerCase().endsWith(".exe"))
					return true;
			}
		} catch (VelroniaException e) {
			// A VelroniaException with code 200 is not logged; any VelroniaException ends the
			// search with false.
			if (e.getErrorCode() != 200)
				LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
		}
		return false;
	}

}
