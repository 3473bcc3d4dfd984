package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.InvalidInputException;

/**
 * One black-listed image fingerprint, read from and written as a line "timestamp|key".
 */
public class ImageFingerprintEntry {
	public String key;
	public long timestamp;

	/**
	 * @param line "timestamp|key", timestamp in milliseconds
	 */
	public ImageFingerprintEntry(String line) throws InvalidInputException {
		int pos = line.indexOf('|');
		if (pos < 0) { throw new InvalidInputException("Invalid image fingerprint entry: " + line); }
		try {
			timestamp = Long.parseLong(line.substring(0, pos).trim());
		} catch (NumberFormatException e) {
			throw new InvalidInputException("Invalid image fingerprint entry: " + line, e);
		}
		key = line.substring(pos + 1).trim();
		if (key.length() == 0) { throw new InvalidInputException("Invalid image fingerprint entry: " + line); }
	}

	@Override
	public String toString() {
		return timestamp + "|" + key;
	}
}
