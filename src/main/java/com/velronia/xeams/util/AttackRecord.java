package com.velronia.xeams.util;

/**
 * Counter for one IP address with the time of its first and last occurrence.
 */
public class AttackRecord {
	public int count;
	public long firstSeen;
	public long lastSeen;
}
