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

import java.util.HashSet;

/**
 * Scores messages whose body contains junk words.
 */
public class GarbageDetectorForBody extends CustomFilter {

	@Override
	public int parseMessage(EmailMessage msgObject, final StringBuffer buffer, final SMProfile arg, final MessageDetail messageDetail) {
		final FormattedEmail email = (FormattedEmail) msgObject;
		final String body = email.getTrimmedBody();
		if (body == null) {
			return 0;
		}

		// Long bodies are checked only at their first and last 255
		// characters.
		int count;
		if (body.length() < 500) {
			count = getGarbageCount(body, true);
		} else {
			count = getGarbageCount(body.substring(0, 255), true) + getGarbageCount(body.substring(body.length() - 255), false);
		}
		if (count > 3) {
			this.printScoreString(buffer, this.weight, "Meaningless words found in message body.");
			return this.weight;
		}
		return 0;

	}

	protected int getGarbageCount(String body, boolean skipLastToken) {
		int count = 0;

		String allWords[] = body.split("\\b");
		String token;

		HashSet parsed = new HashSet(31);

		/*
		 * The word at the cut end of the text may be incomplete and would be
		 * matched as junk, so it is skipped.
		 */
		int firstToken = 0;
		int lastToken = allWords.length;
		if (skipLastToken) {
			lastToken--;
		} else {
			firstToken++;
		}
		for (int i = firstToken; i < lastToken; i++) {
			token = allWords[i].trim();

			// Faster to have this length check here than outside of the loop
			if (token.length() == 0) {
				continue;
			}

			// If the word has been parsed, no need to do it agin.
			if (parsed.contains(token)) {
				continue;
			}

			if (Scrabble.getInstance().isJunk(token)) {
				LoggingFW.log(Level.DEBUG_INT, this, token + " is a junk word");
				parsed.add(token);
				count++;
			}
		}

		return count;
	}

	@Override
	public String getFilterName() {
		return "Garbage Detector - Body";
	}

	@Override
	public String getFilterDescription() {
		return "This filter checks for meaningless words in the subject of an email. " + "<b>Note:</b> If you expect emails in any other language than English, please refer to "
				+ SMFrontResourceHandler.getProductName() + "'s documentation for tips on fine tuning this filter";
	}

}
