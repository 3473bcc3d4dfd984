/*
 * Flags a message whose subject contains at least one word that the Scrabble singleton judges to
 * be junk. getGarbageCount splits the subject at word boundaries, trims each piece and asks isJunk
 * about each non-blank one. parseMessage returns the weight with a score line whenever that count
 * is above 0. Unlike a count limit, a repeated junk word changes nothing here, since any single
 * hit already scores.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.rulesengine.Scrabble;
import com.velronia.xeams.util.SMFrontResourceHandler;

/**
 * Scores messages whose subject contains junk words.
 */
public class GarbageDetectorForSubject extends CustomFilter {

	@Override
	public int parseMessage(EmailMessage msgObject, final StringBuffer buffer, final SMProfile arg, final MessageDetail messageDetail) {
		final FormattedEmail email = (FormattedEmail) msgObject;
		final String subject = email.getSubject();
		// A message with no subject is never scored.
		if (subject == null) {
			return 0;
		}

		int count = getGarbageCount(subject);

		if (count > 0) {
			this.printScoreString(buffer, this.weight, "Meaningless word found in subject.");
			return this.weight;
		}
		return 0;

	}

	protected int getGarbageCount(String subject) {
		int count = 0;

		// Splitting at "\b" yields words and the gaps between them in turn, e.g. "Hi there!" gives
		// "Hi", " ", "there", "!". The blank gap is skipped below, but punctuation such as "!"
		// still reaches isJunk.
		String allWords[] = subject.split("\\b");
		String token;

		for (int i = 0; i < allWords.length; i++) {
			token = allWords[i].trim();

			// Faster to have this length check here than outside of the loop
			if (token.length() == 0) {
				continue;
			}

			if (Scrabble.getInstance().isJunk(token)) {
				LoggingFW.log(Level.DEBUG_INT, this, token + " is a junk word");
				count++;
			}
		}

		return count;
	}

	@Override
	public String getFilterName() {
		return "Garbage Detector - Subject";
	}

	@Override
	public String getFilterDescription() {
		return "This filter checks for meaningless words in the subject of an email. " + "<b>Note:</b> If you expect emails in any other language than English, please refer to "
				+ SMFrontResourceHandler.getProductName() + "'s documentation for tips on fine tuning this filter";
	}

}
