/*
 * Scores a message when any attachment whose name ends in ".zip" contains an encrypted entry.
 * parseMessage walks the attachments in order and hands each zip name to searchForEncryptedZip.
 * That method pulls the attachment bytes out of the MIME message and tries to unpack them, and
 * only the failure it raises counts as evidence. The first hit writes the score line and returns
 * the inherited weight; otherwise the result is 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Zipper;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.EmailAttachment;
import com.velronia.xeams.util.VelroniaMail;

import java.util.List;

public class EncryptedZip extends CustomFilter {

	@Override
	public String getFilterDescription() {
		return "Searches for zipped files that are password protected.";
	}

	@Override
	public String getFilterName() {
		return "Password protected zip filter";
	}

	@Override
	public int parseMessage(EmailMessage message, final StringBuffer details, final SMProfile profile,
			final MessageDetail messageDetail) {
		final FormattedEmail email = (FormattedEmail) message;
		final List attachments = email.getAttachments();
		if (attachments == null || attachments.size() == 0) {
			return 0;
		}
		for (int i = 0; i < attachments.size(); i++) {
			final EmailAttachment attachment = (EmailAttachment) attachments.get(i);
			final String fileName = attachment.getFileName();
			// The suffix test is case-sensitive, so an attachment named "report.ZIP" is never
			// examined.
			if (fileName.endsWith(".zip")) {
				if (searchForEncryptedZip(fileName, email, details)) {
					// Returning on the first hit scores the message once and leaves the later
					// attachments unchecked.
					return weight;
				}
			}
		}
		return 0;
	}

	/**
	 * Extracts the attached zip file and reports whether it contains an
	 * encrypted entry.
	 */
	protected boolean searchForEncryptedZip(String attachedFileName, final FormattedEmail email,
			final StringBuffer details) {
		try {
			final byte[] input = VelroniaMail.extractFileFromEmail(email.getMimeMessage(), attachedFileName);
			// The unpacked contents are discarded; the call matters only for the VelroniaException
			// it may throw.
			Zipper.extractContents(input);
		} catch (final VelroniaException x) {
			final String message = x.getMessage();
			// A hit needs an error code other than 200 and a message containing "encrypted zip
			// entry" in any case, e.g. "Encrypted ZIP Entry". Any other failure falls through and
			// returns false.
			if (x.getErrorCode() != 200
					&& message != null && message.toLowerCase().indexOf("encrypted zip entry") >= 0) {
				this.printScoreString(details, this.weight, "An encrypted zipped file found in the message");
				return true;
			}
		}
		return false;
	}

}
