/*
 * Scores a message whose HTML parts reference inline images by cid: when those referenced images
 * together cover more than 40000 pixels. parseMessage first collects, from every text/html
 * multipart section, the first cid: reference, lower-cased and without its prefix; if no section
 * refers to a cid it returns 0. It then matches each attachment's Content-ID against those
 * references with isReferencedCid, reads the image size with ImageInfo, and adds width times
 * height.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.util.EmailAttachment;

import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.net.mail.MailPart;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

import org.devlib.schmidt.imageinfo.ImageInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class EmbeddedImageFilter extends CustomFilter {

	@Override
	public int parseMessage(EmailMessage msg, StringBuffer report, SMProfile xprofile, MessageDetail messageDetail) {
		FormattedEmail pmsg = (FormattedEmail) msg;
		List<?> parts = pmsg.getMultipartSections();
		List<String> idsReferredInHtml = new ArrayList<String>(5);
		boolean foundCid = false;
		for (int i = 0; i < parts.size(); i++) {
			MailPart part = (MailPart) parts.get(i);
			String html = (part.getContentType() != null && part.getContentType().toLowerCase().startsWith("text/html")) ? part.getContent() : null;
			if (html == null) {
				continue;
			}
			String regExp = "src=[\\s\\S]*cid:";
			// Only the first cid: reference of each HTML part is recorded; foundCid is set even
			// when that reference is too short to keep.
			if (PatternUtil.matches(html, regExp, false)) {
				String cidPattern = "cid:[^\"> ]*";
				String cidRef = PatternUtil.findFirst(html, cidPattern);
				if (cidRef != null && cidRef.length() > 4) {
					// substring(4) drops the cid: prefix, so cid:img1@x is stored as img1@x.
					idsReferredInHtml.add (cidRef.substring(4).toLowerCase());
				}
				foundCid = true;
			}
		}

		// If not attached in cid format was found in HTML, then we will have nothing to do. It is perfectly
		// valid for an email to have an embedded attachment but the email doesn't refer to it. If so, we will
		// ignore it
		if (foundCid == false) {
			return 0;
		}

		List<?> attachments = pmsg.getAttachments();
		int foundSquarePixels = 0;
		for (int i = 0; i < attachments.size(); i++) {
			EmailAttachment at = (EmailAttachment) attachments.get(i);
			String id = at.getContentID();
			if (id != null && isReferencedCid (idsReferredInHtml, id)) {
					ImageInfo ii = new ImageInfo();
					ii.setInput(new ByteArrayInputStream(at.getBytes()));
					// Attachments that ImageInfo cannot read as an image add nothing to the total.
					if (ii.check()) {
						foundSquarePixels = foundSquarePixels + (ii.getWidth() * ii.getHeight());
					}
			}
		}

		// Example: two 150 x 150 images give 45000 and score; a single 200 x 200 image gives
		// exactly 40000 and does not.
		if (foundSquarePixels > 40000) { // Referenced images with a total area bigger than 200 x 200
			printScoreString(report, weight, "Embedded image found that is referring to an external website.");
			return weight;
		}

		return 0;
	}

	@Override
	public String getFilterDescription() {
		return "This filter searched for attached images that refer to an external web site. Spammers use such images rather than text to avoid scanning";
	}

	@Override
	public String getFilterName() {
		return "Embedded Image Filter";
	}

	private static boolean isReferencedCid (List<String> idsReferredInHtml, String cid) {
		if (idsReferredInHtml == null || cid == null) {
			return false;
		}
		cid = cid.toLowerCase();
		for (int i=0; i<idsReferredInHtml.size(); i++) {
			String id = idsReferredInHtml.get(i);
			// Containment is tested both ways, so a Content-ID wrapped in angle brackets, such as
			// <img1@x>, still matches the stored reference img1@x.
			if (id.toLowerCase().indexOf(cid) >= 0) {
				return true;
			}
			if (cid.indexOf(id.toLowerCase()) >= 0) {
				return true;
			}
		}
		return false;
	}

}
