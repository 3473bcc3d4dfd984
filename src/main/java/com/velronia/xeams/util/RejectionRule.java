package com.velronia.xeams.util;

/**
 * One line of CustomRejection.dat: a sender pattern and a recipient pattern
 * (regular expressions, lower case).
 */
class RejectionRule {
	String senderPattern;
	String recipientPattern;

	RejectionRule(CustomRecipientRejector rejector) {
	}
}
