package com.velronia.xeams.net;

import java.util.regex.Pattern;

/**
 * Answers the SMTP commands that the SMTP proxy and the staging server reply
 * to themselves instead of passing them on or refusing them as unknown.
 */
public final class ProxyCmdProcessor {

	private static final Pattern MAIL_FROM = Pattern.compile("MAIL\\s+FROM\\s*:.*", Pattern.CASE_INSENSITIVE);

	private ProxyCmdProcessor() {
	}

	/**
	 * Answers STARTTLS and BDAT, whose extensions are not offered, and VRFY and
	 * EXPN, which are not answered so that addresses cannot be harvested.
	 * 
	 * @param command the command, in upper case
	 * @param response receives the reply for the client
	 * @return true if the command was answered
	 */
	public static boolean process(String command, StringBuffer response) {
		if (command.equals("STARTTLS")) {
			response.append("454 4.7.0 TLS not available due to temporary reason");
		} else if (command.equals("BDAT")) {
			response.append("502 5.5.1 BDAT command not implemented");
		} else if (command.equals("VRFY")) {
			response.append("252 2.5.2 Cannot VRFY user, but will accept message and attempt delivery");
		} else if (command.equals("EXPN")) {
			response.append("502 5.5.1 EXPN command not implemented");
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Checks the syntax of a MAIL command line.
	 * 
	 * @param line the whole command line
	 * @param response receives the error reply for the client
	 * @return true if the line is not of the form MAIL FROM:&lt;address&gt; and was answered
	 */
	public static boolean processMail(String line, StringBuffer response) {
		if (MAIL_FROM.matcher(line.trim()).matches()) {
			return false;
		}
		response.append("501 5.5.4 Syntax: MAIL FROM:<address>");
		return true;
	}
}
