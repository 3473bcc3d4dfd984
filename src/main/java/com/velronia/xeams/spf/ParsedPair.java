/*
 * Pairs an integer parsed from n with text; a non-numeric n throws NumberFormatException.
 */
package com.velronia.xeams.spf;

public final class ParsedPair
{
	public int		number;
	public String	text;

	public ParsedPair(String n, String t)
	{
		number = Integer.parseInt(n);
		text = t;
	}
}
