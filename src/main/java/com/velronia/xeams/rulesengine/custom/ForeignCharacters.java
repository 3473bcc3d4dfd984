/*
 * Flags a message whose trimmed body or subject holds too high a share of characters above '~'
 * (code 126). These include accented letters, non-Latin scripts and symbols. countForeignChars
 * counts them, and parseMessage compares each count to an integer fraction of that text's length.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

/**
 * Scores messages whose body or subject contains too many characters beyond
 * '~'.
 */
public class ForeignCharacters extends CustomFilter {
	private static int countForeignChars(final String input) {
		if (input == null || input.length() == 0) {
			return 0;
		}

		int count = 0;
		final char[] cArray = input.toCharArray();
		for (int i = 0; i < cArray.length; i++) {
			if (cArray[i] > '~') {
				count++;
			}
		}

		return count;
	}

	@Override
	public int parseMessage(EmailMessage msgObject, final StringBuffer buffer, final SMProfile profile,
			final MessageDetail messageDetail) {
		int body, subject;
		final FormattedEmail email = (FormattedEmail) msgObject;
		if (email == null || email.getTrimmedBody() == null) {
			return 0;
		}

		int bodyLen = email.getTrimmedBody().length();
		// A null subject gives length 0 and a count of 0, and 0 > 0 is false, so it never
		// triggers.
		int subjectLen = email.getSubject() == null ? 0 : email.getSubject().length();

		body = countForeignChars(email.getTrimmedBody());
		subject = countForeignChars(email.getSubject());

		// The limits use integer division. A 70-character body allows 10 such characters, so 11
		// score. A 9-character subject allows 0, so one foreign character already scores.
		if (body > (bodyLen / 7) || subject > (subjectLen / 10)) {
			this.printScoreString(buffer, this.weight, "Too many foreign characters found in the message.");
			return this.weight;
		}
		return 0;
	}

	@Override
	public String getFilterName() {
		return "Identify foreign characters";
	}

	@Override
	public String getFilterDescription() {
		return "This rule checks if there are too many foreign characters in the email";
	}

}
