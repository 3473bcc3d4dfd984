package com.velronia.commons.util.logging;

/**
 * Mutable holder for a timestamp value.
 */

final class TimestampHolder {
	/**
	 * Starts at zero; the field is package-visible and not synchronized.
	 */
	long timestamp = 0;
}
