package com.velronia.commons.util;

import java.nio.ByteBuffer;

/**
 * Conversions between numbers and byte arrays, most significant byte first
 * (the order DataOutputStream uses).
 */
public class ByteMath {

	/**
	 * Returns the 4 bytes of an int.
	 */
	public static byte[] toByta(int data) {
		return ByteBuffer.allocate(4).putInt(data).array();
	}

	/**
	 * Returns the 8 bytes of a long.
	 */
	public static byte[] toByta(long data) {
		return ByteBuffer.allocate(8).putLong(data).array();
	}

	/**
	 * Reads an int from the first 4 bytes.
	 */
	public static int toInt(byte[] data) {
		return ByteBuffer.wrap(data).getInt();
	}

	/**
	 * Reads a long from the first 8 bytes.
	 */
	public static long toLong(byte[] data) {
		return ByteBuffer.wrap(data).getLong();
	}
}
