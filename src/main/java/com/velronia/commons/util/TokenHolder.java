package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class takes a delimiter separated string and breaks it down to smaller
 * pieces that can be retrieved. This is similar to java.util.StringTokenizer. <br>
 * <br>
 * Here is a simple eample:
 * <p>
 * <blockquote>
 * 
 * <pre>
 *      TokenHolder th = new TokenHolder(&quot;Hello World Application&quot;, &quot; &quot;);
 *      
 *      // Retrieve the tokens individually.
 *      
 *      for (int i=0; i&lt;th.getTokenCount(); i++)
 *          System.out.println(th.getTokenAt(i)); 
 * </pre>
 * 
 * </blockquote>
 * <p>
 * The standard TokenHolder will not retain empty values in between delimiters. By using
 * {@link #TokenHolder(String, String, boolean)}, empty values will be retained.
 * <p>
 * Given the same input, the shortcut TokenHolder will, by default not retain
 * empty values. That can be overriden by overloading the constructor and
 * setting the last keep empty values argument to true.
 * 
 * 
 */
public class TokenHolder
{
	/**
	 * Every constructor fills this at construction. Nothing shown adds to it afterwards.
	 */
	private List tokens;
	/**
	 * getRemainingDataAfter rejoins tokens with this. It stays null when the first constructor
	 * gets null input.
	 */
	private String delimiter;

	/**
	 * Constructor that accepts the input string as a String object and takes the delimiter as the next parameter 
	 * @param input The input string that provides the data and is broken down into smaller tokens
	 * @param delimiter The delimiter that separates the tokens like a comma or a pipe (|) 
	 */
	public TokenHolder(String input, String delimiter)
	{
		tokens = new ArrayList(20);
		// Null input gives zero tokens.
		if (input == null) return;
		this.delimiter = delimiter;
		// StringTokenizer treats each character of delimiter as a separator and drops empty
		// tokens: "a||b" with "|" gives [a, b].
		StringTokenizer st = new StringTokenizer(input, delimiter);
		while (st.hasMoreTokens())
		{
			tokens.add(st.nextToken());
		}
	}
	
	/**
	 * Constructor that accepts the delimiter as a character. It also provides an override to keep empty values 
	 * @param input The input string as a String object.
	 * @param delimiter The delimiter character whose presence means a the start of a new token
	 * @param keepEmptyValues A boolean value that instructs TokenHolder to retain empty values (initially set to FALSE)
	 */
	public TokenHolder(String input, char delimiter, boolean keepEmptyValues)
	{
		tokens = new ArrayList(20);
		this.delimiter = String.valueOf(delimiter);
		
		// Empty input gives zero tokens, not one empty token.
		if (input == null || input.length() == 0) return;
		
		StringBuffer sb = new StringBuffer(64);
		char[] chars = input.toCharArray();
		for (int i=0; i<chars.length; i++)
		{
			if (chars[i] == delimiter)
			{
				// With keepEmptyValues false, adjacent delimiters add nothing. With true, "a||b"
				// gives [a, "", b].
				if (sb.length() > 0 || keepEmptyValues)
				{
					tokens.add(sb.toString());
					sb.setLength(0);
				}
			}
			else
			{
				sb.append(chars[i]);
			}
		}		
		// The last segment is always added, even when empty: "a|" gives [a, ""] either way.
		tokens.add(sb.toString());
	}

	/**
	 * Splits the input at any of the given delimiter characters. Empty values are skipped.
	 * @param input The data to be converted to tokens
	 * @param delimiters The characters that each separate tokens
	 */
	public TokenHolder(String input, char[] delimiters)
	{
		tokens = new ArrayList(20);
		// Only the first delimiter character is kept for rejoining. An empty array throws here.
		this.delimiter = new String(delimiters, 0 , 1); 
		
		if (input == null || input.length() == 0) return;
		
		String sDelimiter = new String(delimiters);
		StringBuffer sb = new StringBuffer(64);
		
		char[] chars = input.toCharArray();
		for (int i=0; i<chars.length; i++)
		{
			// Any listed character splits, and runs of them add no empty tokens: "(A (B))" with "
			// ()" gives [A, B].
			if (sDelimiter.indexOf(chars[i]) >=0) 
			{
				if (sb.length() > 0)
				{
					tokens.add(sb.toString());
					sb.setLength(0);
				}
			}
			else
			{
				sb.append(chars[i]);
			}
		}		
		// A trailing delimiter adds no empty last token.
		if (sb.length() > 0)
		{
			tokens.add(sb.toString());
		}
	}
	

	/**
	 * This constructor is for retaining empty values.
	 * <p>
	 * <strong>NOTE:</strong> The the input is = <em>fruits*apple**banana</em>
	 * and delimiter is = <em>*</em>, then the token holder will have 4 tokens in it, 
	 * and the third one will be empty. That is, repeated occurances of
	 * the delimiter will cause empty values if this constructor is called. 
	 * @param input The data to be converted to tokens
	 * @param delimiter The delimiter
	 */
	public TokenHolder(String input, String delimiter, boolean dontSkipEmptVals)
	{
		tokens = new ArrayList(20);
		this.delimiter = delimiter;

		if (input == null) return;
		
		int len = input.length();
		int ndx;

		for (int i = 0; i < len;) {
			// The whole delimiter string must match: with "||^^||", a lone "||" does not split.
			ndx = input.indexOf(delimiter, i);
			// A trailing delimiter ends the loop with i == len, so there is no final empty token:
			// "a|b|" gives [a, b], while "a||b" gives [a, "", b].
			if (ndx < 0) {
				tokens.add(input.substring(i));
				break;
			}

			tokens.add(input.substring(i, ndx));
			// delimiter must not be empty, or i never advances.
			i = ndx + delimiter.length();
		}
	}

	/**
	 * Empty values between delimiters are skipped. Data between quotes will be considered
	 * to be one token, including any delimiters contained within those quotes. 
	 * @param input The data to be converted to tokens
	 * @param delimiter The delimiter
	 * @param quoteCharacter The quote character, or 0 for none
	 * @param keepEmptyTokens If true, quote characters are kept in the tokens
	 */
	public TokenHolder(String input, String delimiter, char quoteCharacter, boolean keepEmptyTokens)
	{
		// Null input or delimiter throws here.
		int inputLength = input.length();
		int delimiterLength = delimiter.length();
		int pos = 0;
		
		tokens = new ArrayList(20);
		this.delimiter = delimiter;
		
		StringBuffer sb = new StringBuffer(64);
		StringBuffer del = new StringBuffer(64);
		boolean inQuotes = false;
		for (int i=0; i<inputLength; i++)
		{
			// Each quote character toggles inQuotes. With keepEmptyTokens false, the quote is
			// dropped, so "x \"a b\"" with " " gives [x, a b]. With true, quotes stay in the
			// token.
			if (quoteCharacter != 0 &&  input.charAt(i) == quoteCharacter)
			{
				inQuotes = !inQuotes;
				// if it was a quoted empty value, let it append
				if (!keepEmptyTokens) 
					continue;
			}
			
			// A multi-character delimiter is matched one character at a time. pos counts the
			// characters matched so far, and del holds them.
			if (!inQuotes && input.charAt(i) == delimiter.charAt(pos))
			{
				if (pos == delimiterLength - 1)
				{
					// A token is added at a delimiter only if it is non-empty, so repeated
					// delimiters collapse.
					if (sb.length() > 0)
					{
						tokens.add(sb.toString());
					}
					sb.setLength(0);
					del.setLength(0);
					pos = 0;
				}
				else
				{
					del.append(input.charAt(i));
					pos++;
				}
			}
			else
			{
				// A partial delimiter match that breaks off goes back into the token: delimiter
				// "||" on "a|b" gives the single token a|b.
				if (del.length() > 0)
				{
					sb.append(del);
					del.setLength(0);
					if (!inQuotes && input.charAt(i) == delimiter.charAt(0))
					{
						del.append(input.charAt(i));
						pos = 1;
						continue;
					}
				}
				pos = 0;
				sb.append(input.charAt(i));
			}
		}
		
		// The final token is always added, even when empty: "a b " with " " gives [a, b, ""], and
		// empty input gives [""]. An unfinished delimiter match at the end is dropped.
		tokens.add(sb.toString());
	}
	
	public void printToStdout()
	{
		for (int i=0; i<getTokenCount(); i++)
			System.out.println("Index " + i + " [" + getTokenAt(i) + "]");
	}
	
	/**
	 * Returns the different tokens by using a {@link java.lang.String} array.
	 * <p>This method is the equivalant of calling {@link #getAsStringArray(boolean)} with false
	 * @return String array representing the different tokens provided to TokenHolder during instantiation
	 */
	public String[] getAsStringArray()
	{
		return getAsStringArray(false);
	}

	/**
	 * Returns the different tokens by using a {@link java.lang.String} array.
	 * 
	 * @param byIndex  This allows the caller to control whether tokens are retrived using an
	 * 				index or by using the list. If the order of retrieval is important, it can be specified
	 * 				by setting byIndex to true.
	 * @return String array representing the different tokens provided to TokenHolder during instantiation
	 */
	public String[] getAsStringArray(boolean byIndex)
	{
		// toArray is given an empty array, so zero tokens return an empty array.
		if (!byIndex) return (String[]) tokens.toArray(new String[0]);
		
		// In this path any null entries become "" through getTokenAt.
		String[] strs = new String[tokens.size()];
		for (int i=0; i<tokens.size(); i++) strs[i] = getTokenAt(i);
		
		return strs;
	}

	/**
	 * Returns the remaining data as a string. This method is called from within the TokenList with an index. Here is an example:<p>
	 * <blockquote>
	 * <pre>
	 * String s = &quot;8lxv SELECT \&quot;INBOX/Sub Folder1\&quot; [OPTIONS]&quot;;
	 * th = new TokenHolder(s, &quot; &quot;, '\&quot;', false);
	 * s = th.getRemainingDataAfter(1);
	 * </pre>
	 * </blockquote>
	 * In this example, the value for s will be <em>INBOX/Sub Folder1 [OPTIONS]</em><p>
	 * With regards to the example, the token indexes will be: <br>
	 * <ul>
	 * <li>0 = 8lxv</li>
	 * <li>1 = SELECT</li>
	 * <li>2 = INBOX/Sub Folder1</li>
	 * <li>3 = [OPTIONS]</li>
	 * </ul>
	 * Since the argument to getRemainingDataAfter() is 1, the data returned is from 2 to the end.
	 * 
	 * @param idx The index from which to grab 
	 * 
	 * @return The string that represents the remaining data after the
	 *         specified token. Returns en empty string if there are no more
	 *         tokens after the passed index
	 */
	public String getRemainingDataAfter(int idx)
	{
		StringBuffer sb = new StringBuffer(1024);

		int cnt = getTokenCount();

		// Tokens after idx are rejoined with the stored delimiter, so skipped empty values and
		// removed quotes are not restored. An idx at or past the last token gives "", and -1 gives
		// every token.
		for (int i = idx + 1; i < cnt; i++)
		{
			if (i == cnt - 1)
			{
				sb.append(getTokenAt(i));
			}
			else
			{
				sb.append(getTokenAt(i)).append(delimiter);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * Returns an individual token. 
	 * 
	 * @param idx The index whose value needs to be retrieved 
	 * @return A string value representing the value at the requested index
	 */
	public String getTokenAt(int idx)
	{
		// An out-of-range index returns "" instead of throwing. Negative indexes reach the catch.
		if (idx >= tokens.size()) return "";
		
		try {
			if (tokens.get(idx) == null) return "";
			else return (String) tokens.get(idx);
		} catch (IndexOutOfBoundsException e) {
			return "";
		}
	}
	
	/**
	 * Similar to {@link #getTokenAt(int)}, but this method checks to see if the value is blank and falls back on to the default values if it is null or empty
	 * 
	 * @param idx The index whose value needs to be retrieved
	 * @param defValForEmptyOrNull The default value which is used to fall back to if the value for index idx is empty or null
	 * @return A string value representing the value at the requested index
	 */
	public String getTokenAt(int idx, String defValForEmptyOrNull)
	{
		String s = getTokenAt(idx);
		if (s == null || s.length() == 0) return defValForEmptyOrNull;
		else return s;
	}
	
	/**
	 * Returns the number of tokens
	 * @return number of tokens.
	 */
	public int getTokenCount()
	{
		return tokens.size();
	}
	
	/**
	 * Returns the list that contains all the tokens.
	 * 
	 * @return A list that contains all the tokens.
	 */
	public List getTokenList() {
		// This is the live list, so a caller's changes alter this holder.
		return this.tokens;
	}
	
	/**
	 * This gives the same result as getAsStringArray(true): an array of exact size with nulls
	 * shown as "".
	 */
	public String[] getTokensAsStringArray()
	{
		int cnt = getTokenCount();
		String[] arr = new String[cnt];
		for (int i=0; i<cnt; i++)
		{
			arr[i] = getTokenAt(i);
		}
		
		return arr;
	}
	
	public static void main(String[] args)
	{
		TokenHolder th = new TokenHolder("SyncrifyClient -allowMonitoring \"C:\\Program Files\\SyncrifyClient\\Run.exe\" lastParam", " ", '"', false);
		for (int i=0; i<th.getTokenCount(); i++)
			System.out.println("Token " + i + " = " + th.getTokenAt(i) + " [Length: " + th.getTokenAt(i).length() + "]");
		
		if (System.currentTimeMillis() > 111)
			return;

		
		th = new TokenHolder("OK|1272839795186|3|10|624|1|0| |0", "|");
		System.out.println("4: [" + th.getTokenAt(4) + "]");
		System.out.println("5: [" + th.getTokenAt(5) + "]");
		System.out.println("6: [" + th.getTokenAt(6) + "]");
		System.out.println("7: [" + th.getTokenAt(7) + "]");
		System.out.println("8: [" + th.getTokenAt(8) + "]");
		System.out.println("9: [" + th.getTokenAt(9) + "]");

		System.out.println("----------------------------------");
		
		th = new TokenHolder("OK|1272839795186|3|10|624|1|0||0", "|");
		System.out.println("4: [" + th.getTokenAt(4) + "]");
		System.out.println("5: [" + th.getTokenAt(5) + "]");
		System.out.println("6: [" + th.getTokenAt(6) + "]");
		System.out.println("7: [" + th.getTokenAt(7) + "]");
		System.out.println("8: [" + th.getTokenAt(8) + "]");
		System.out.println("9: [" + th.getTokenAt(9) + "]");
		
		th = new TokenHolder("397||^^||$$NULL_VALUE$$||^^||Welcome to testsite2 - HOME||^^||||^^||||^^||-1||^^||home||^^||testsite2||^^||2009-05-07 16:18:59.406||^^||2009-05-07 16:18:59.406||^^||0||^^||$$NULL_VALUE$$||^^||", "||^^||", true);
		for (int i=0; i<th.getTokenCount(); i++)
			System.out.println("Token " + i + " = " + th.getTokenAt(i) + " [Length: " + th.getTokenAt(i).length() + "]");
		System.out.println("------------------------------");

		
		th = new TokenHolder("Hello|World||||Jordan|", "|", true);
		for (int i=0; i<th.getTokenCount(); i++)
			System.out.println("Token " + i + " = " + th.getTokenAt(i) + " [Length: " + th.getTokenAt(i).length() + "]");
		System.out.println("Token 6 = " + th.getTokenAt(6) + " [Length: " + th.getTokenAt(6).length() + "]");
		System.out.println("------------------------------");

		th = new TokenHolder("Hello|World||Jordan", '|', true);
		System.out.println("Total token: " + th.getTokenCount());
		System.out.println("1 = " + th.getTokenAt(0));
		System.out.println("2 = " + th.getTokenAt(1));
		System.out.println("3 = " + th.getTokenAt(2));
		System.out.println("4 = " + th.getTokenAt(3));
		if (th.getTokenCount() > 0) return;
		
		String s = "asdf LIST \"\" \"%\"";
		s =  TGlob.replaceStr(s, "\"\"", "\" \"");
		th = new TokenHolder(s, " ", '"', false);
		System.out.println("1 = " + th.getTokenAt(0));
		System.out.println("2 = " + th.getTokenAt(1));
		System.out.println("3 = " + th.getTokenAt(2));
		System.out.println("4 = " + th.getTokenAt(3));
		
		if (System.currentTimeMillis() > 0) return;

		th = new TokenHolder("(FLAGS (\\Deleted \\Seen \\Answered))", " ()\\".toCharArray());
		System.out.println("1 = " + th.getTokenAt(0));
		System.out.println("2 = " + th.getTokenAt(1));
		System.out.println("3 = " + th.getTokenAt(2));
		System.out.println("4 = " + th.getTokenAt(3));
		System.out.println("10 = " + th.getTokenAt(10));
		System.out.println(th.getRemainingDataAfter(0));

		th = new TokenHolder("8lxv SELECT \"INBOX/Sub Folder1/Sub Folder2\"", " ", '"', false);
		System.out.println("1 = " + th.getTokenAt(0));
		System.out.println("2 = " + th.getTokenAt(1));
		System.out.println("3 = " + th.getTokenAt(2));
		System.out.println("4 = " + th.getTokenAt(3));
		System.out.println("10 = " + th.getTokenAt(10));
		System.out.println(th.getRemainingDataAfter(0));

		th = new TokenHolder("8lxv SELECT \"INBOX/Sub Folder1/Sub Folder2\"", " ", '"', true);
		System.out.println("1 = " + th.getTokenAt(0));
		System.out.println("2 = " + th.getTokenAt(1));
		System.out.println("3 = " + th.getTokenAt(2));
		System.out.println("4 = " + th.getTokenAt(3));
		System.out.println("10 = " + th.getTokenAt(10));
		System.out.println(th.getRemainingDataAfter(0));

		th = new TokenHolder("A042 STATUS \"Inbox/Sub Folder1/Sub Folder 2\" (UIDNEXT MESSAGES UIDNEXT UIDVALIDITY UNSEEN)", " ", '"', false);
		System.out.println("1 = " + th.getTokenAt(0));
		System.out.println("2 = " + th.getTokenAt(1));
		System.out.println("3 = " + th.getTokenAt(2));
		System.out.println("4 = " + th.getTokenAt(3));
		System.out.println("10 = " + th.getTokenAt(10));
		System.out.println(th.getRemainingDataAfter(0));

		
		th = new TokenHolder("fi4b LIST \"\" \"INBOX*\"", " ", '"', false);
		System.out.println("1 = " + th.getTokenAt(0));
		System.out.println("2 = " + th.getTokenAt(1));
		System.out.println("3 = " + th.getTokenAt(2));
		System.out.println("4 = " + th.getTokenAt(3));
		System.out.println("10 = " + th.getTokenAt(10));
		System.out.println(th.getRemainingDataAfter(0));
	}
}
