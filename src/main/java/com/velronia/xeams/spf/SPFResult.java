package com.velronia.xeams.spf;

/**
 * Outcome of one SPF check: the text for the reason log, the score taken from SPFScore and the
 * SPF result name (pass, fail, softfail, neutral, none, error, unknown or trustedPass).
 */
public class SPFResult {

	private String message;
	private int score;
	private String result;

	public SPFResult(String message, int score, String result) {
		this.message = message;
		this.score = score;
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public int getScore() {
		return score;
	}
}
