package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MessageSource;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.users.UserManager;

import com.velronia.xeams.mailinglist.MailingListManager;

/**
 * Scores unauthenticated messages with three or more recipients when more than 20% of all
 * recipients are unknown local addresses.
 */
public class DictionaryAttack extends CustomFilter {

	@Override
	public String getFilterDescription() {
		return "Prevents dictionary attack";
	}

	@Override
	public String getFilterName() {
		return "Dictionary attack";
	}
	/**
	 * This filter checks to see emails that look like dictionary attacked email, which means a spammer is trying email
	 * several users on your server to see of any of them is a valid email. We will block a message if we notice such event
	 */
	@Override
	public int parseMessage(EmailMessage msg, StringBuffer report, SMProfile profile, MessageDetail detail) {
		// Only these two message sources are examined. All others score 0.
		if (detail.getMessageSource() != MessageSource.MS_STAGING_SERVER &&
				detail.getMessageSource() != MessageSource.MS_SIMULATION) {
			return 0;
		}

		if (detail.isSenderIsAuthenticated()) { // If it is sent by an authenticated user, we will not scan
			return 0;
		}

		String[] recs = msg.getAllRecipients();

		if (recs == null || recs.length < 3) { // Not a big deal
			return 0;
		}
		int recipientCount = recs.length;

		// A recipient is unknown only if it is local, is not a registered user and is not listed.
		// Non-local recipients still count in the total.
		int cntOfUnknown = 0;
		for (int i = 0; i < recipientCount; i++) {
			String rec = recs[i];
			if (!StagingServerConfig.getInstance().isLocalDomain(TGlob.extractDomainFromEmail(rec))) {
				continue;
			}
			boolean isInUserList = UserManager.getInstance().userExists(rec);
			if (isInUserList) {
				continue;
			}
			if (MailingListManager.getInstance().getMailingList(rec) != null) {
				continue;
			}
			cntOfUnknown++;
		}

		// If more than 20% of the users in the list are not in there, then it looks like someone is trying
		// to do dictionary attack.
		long total = recipientCount;
		long unknown = cntOfUnknown;
		// An integer percentage of all recipients. 1 unknown out of 4 gives 25 and scores; 1 out
		// of 5 gives 20 and does not. The divisor is at least 3 here.
		long unknownPercent = unknown * 100/total;
		if (unknownPercent <= 20) {
			return 0;
		}

		printScoreString(report, weight, "Possible dictionary attack. " + cntOfUnknown + " out of " + recipientCount + " email addresses belong to invalid users."); //$NON-NLS-1$ //$NON-NLS-2$
		return weight;
	}

}
