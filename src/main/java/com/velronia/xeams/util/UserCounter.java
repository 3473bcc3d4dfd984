package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;

/**
 * Messages sent by one authenticated user over the last 24 hours. Each row of messageCounts is
 * one hour, counted from the tracker's start time: column 0 is the message count, column 1 the
 * hour number the row belongs to.
 */
final class UserCounter {

	private static final long HOUR = 3600000L;

	int[][] messageCounts = new int[24][2];

	UserCounter(AuthenticatedUserTracker tracker) {
	}

	private static int currentHour() {
		return (int) ((System.currentTimeMillis() - AuthenticatedUserTracker.startTime) / HOUR);
	}

	/**
	 * Counts one more message in the current hour
	 * @return Number of messages sent in the current hour
	 */
	synchronized int incrementAndGetCount() {
		int hour = currentHour();
		// Rows older than 24 hours no longer count
		for (int i = 0; i < 24; i++) {
			if (hour - messageCounts[i][1] >= 24) {
				messageCounts[i][0] = 0;
			}
		}
		int[] row = messageCounts[hour % 24];
		if (row[1] != hour) {
			row[0] = 0;
			row[1] = hour;
		}
		return ++row[0];
	}

	/**
	 * @return One line per hour of the last 24 that has messages, oldest first: the start time of
	 * the hour, a dash and the count
	 */
	synchronized String describe() {
		StringBuffer sb = new StringBuffer(256);
		int current = currentHour();
		for (int hour = current - 23; hour <= current; hour++) {
			if (hour < 0) {
				continue;
			}
			int[] row = messageCounts[hour % 24];
			if (row[1] == hour && row[0] > 0) {
				sb.append(TGlob.formatDate(AuthenticatedUserTracker.startTime + hour * HOUR))
					.append(" - ").append(row[0]).append(" message(s)").append(TGlob.LINE_SEP);
			}
		}
		return sb.toString();
	}
}
