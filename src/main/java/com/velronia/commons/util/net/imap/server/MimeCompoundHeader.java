package com.velronia.commons.util.net.imap.server;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A MIME header made of a value followed by parameters separated by ';', such as Content-Type
 * or Content-Disposition. Parameter values may be quoted, carry comments, or be encoded and split
 * into sections as described in RFC 2231. Parameter names are kept lower-cased.
 */
public class MimeCompoundHeader {

	/**
	 * States of the parser. EQUALS collects a value: first the header value, then the value of
	 * each parameter after its '='.
	 */
	enum RFC2231State {
		EQUALS,		// Reading a value
		QUOTED,		// Inside a quoted value
		COMMENT,	// Inside a (comment)
		PARAM,		// Reading a parameter name
		SECTION,	// After the '*' of a name: the section number and the encoding mark
		CHARSET,	// Charset of an encoded value, up to the first quote
		LANGUAGE	// Language of an encoded value, up to the second quote
	}

	private static final String TSPECIALS = "()<>@,;:\\\"/[]?=";

	private String value;
	private Map parameters = new LinkedHashMap();

	/**
	 * Parses the header text. Invalid parameters throw an IllegalArgumentException.
	 */
	public MimeCompoundHeader(String input) {
		this(input, false);
	}

	/**
	 * Parses the header text. When ignoreInvalidValues is true, a parameter without a value is
	 * dropped and a quote or comment left open is closed at the end; otherwise both throw an
	 * IllegalArgumentException. A null input gives a null value and no parameters.
	 */
	public MimeCompoundHeader(String input, boolean ignoreInvalidValues) {
		if (input != null) parse(input, ignoreInvalidValues);
	}

	/**
	 * Copies the value and the parameters of the given header.
	 */
	public MimeCompoundHeader(MimeCompoundHeader header) {
		value = header.value;
		parameters.putAll(header.parameters);
	}

	public String getValue() {
		return value;
	}

	public MimeCompoundHeader setValue(String value) {
		this.value = value;
		return this;
	}

	/**
	 * Returns the decoded value of the parameter, null when it is missing.
	 */
	public String getParameter(String attribute) {
		return (String) parameters.get(attribute.toLowerCase());
	}

	public MimeCompoundHeader setParameter(String attribute, String value) {
		parameters.put(attribute.toLowerCase(), value);
		return this;
	}

	/**
	 * Returns the header text folded at 76 columns, where the first line already holds usedChars
	 * characters (21 for "Content-Disposition: "). Values that are not tokens are quoted, and
	 * values with non-ASCII characters are written RFC 2231 encoded in UTF-8.
	 */
	public String toString(int usedChars) {
		StringBuffer buffer = new StringBuffer(value == null ? "" : value);
		int column = usedChars + buffer.length();
		for (Iterator it = parameters.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			String param = formatParameter((String) entry.getKey(), (String) entry.getValue());
			buffer.append(';');
			if (column + 2 + param.length() > 76) {
				buffer.append("\r\n\t");
				column = 1;
			} else {
				buffer.append(' ');
				column += 2;
			}
			buffer.append(param);
			column += param.length();
		}
		return buffer.toString();
	}

	/**
	 * One parameter as name=value: a token as it is, other ASCII text quoted, and text with
	 * non-ASCII characters as name*=utf-8''value with the bytes percent-encoded (RFC 2231).
	 */
	static String formatParameter(String name, String val) {
		if (val == null) val = "";
		boolean ascii = true;
		boolean token = val.length() > 0;
		for (int i = 0; i < val.length(); i++) {
			char ch = val.charAt(i);
			if (ch > 126) ascii = false;
			if (ch <= 32 || ch >= 127 || TSPECIALS.indexOf(ch) >= 0) token = false;
		}
		if (token) return name + "=" + val;
		if (ascii) return name + "=\"" + val.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";

		// RFC 2231: every byte that is not an attribute-char is written as %XX
		StringBuffer buffer = new StringBuffer(name + "*=utf-8''");
		byte[] bytes = val.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if (b > 32 && b < 127 && TSPECIALS.indexOf(b) < 0 && "*'%".indexOf(b) < 0) {
				buffer.append((char) b);
			} else {
				buffer.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0x0f, 16)));
			}
		}
		return buffer.toString();
	}

	/**
	 * Character state machine. The builder starts in EQUALS with no name, so the header value is
	 * stored under the null key and taken out of the map at the end.
	 */
	private void parse(String input, boolean ignoreInvalid) {
		Map params = new LinkedHashMap();
		MimeHeaderParamBuilder builder = new MimeHeaderParamBuilder();
		boolean escaped = false;		// Backslash seen inside a quoted value
		boolean space = false;			// Whitespace seen after some text of an unquoted value
		boolean sectionDigits = false;	// The name has a section number, as in name*1=
		boolean sectionEncoded = false;	// The section is encoded, as in name*1*=
		boolean haveCharset = false;	// An encoded first section gave a charset

		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);
			switch (builder.state) {
			case COMMENT:
				if (ch == ')') builder.setState(builder.previousState);
				break;
			case QUOTED:
				if (escaped) {
					builder.appendValueChar(ch);
					escaped = false;
				} else if (ch == '\\') {
					escaped = true;
				} else if (ch == '"') {
					builder.setState(RFC2231State.EQUALS);
				} else {
					builder.appendValueChar(ch);
				}
				break;
			case EQUALS:
				if (ch == ';') {
					builder.storeParam(params);
					builder.setState(RFC2231State.PARAM);
					space = false;
				} else if (ch == '"') {
					builder.setState(RFC2231State.QUOTED);
				} else if (ch == '(') {
					builder.setState(RFC2231State.COMMENT);
				} else if (Character.isWhitespace(ch)) {
					space = builder.value.length() > 0;
				} else {
					if (space) builder.appendValueChar(' ');
					space = false;
					builder.appendValueChar(ch);
				}
				break;
			default:
				// PARAM, SECTION, CHARSET and LANGUAGE: a ';' here ends a parameter that has no value
				if (ch == ';') {
					if (builder.state != RFC2231State.PARAM || builder.name.length() > 0) invalid(ignoreInvalid, input);
					builder.setState(RFC2231State.PARAM);
				} else if (builder.state == RFC2231State.PARAM) {
					if (ch == '=') {
						builder.setState(RFC2231State.EQUALS);
					} else if (ch == '*') {
						builder.setState(RFC2231State.SECTION);
						builder.sectionIndex = 0;
						sectionDigits = false;
						sectionEncoded = false;
					} else if (ch == '(') {
						builder.setState(RFC2231State.COMMENT);
					} else if (!Character.isWhitespace(ch)) {
						builder.name.append(ch);
					}
				} else if (builder.state == RFC2231State.SECTION) {
					if (Character.isDigit(ch)) {
						sectionDigits = true;
						builder.sectionIndex = builder.sectionIndex * 10 + (ch - '0');
					} else if (ch == '*') {
						sectionEncoded = true;
					} else if (ch == '=') {
						builder.isContinuation = sectionDigits && builder.sectionIndex > 0;
						if (!sectionDigits || sectionEncoded) {
							// Only the first section of an encoded value starts with charset'language'
							if (!haveCharset) builder.isContinuation = false;
							builder.beginEncodedValue();
							if (builder.isContinuation) {
								builder.setState(RFC2231State.EQUALS);
							} else {
								builder.setState(RFC2231State.CHARSET);
								haveCharset = true;
							}
						} else {
							builder.setState(RFC2231State.EQUALS);
						}
					}
				} else if (builder.state == RFC2231State.CHARSET) {
					if (ch == '\'') builder.setState(RFC2231State.LANGUAGE);
					else builder.appendCharsetChar(ch);
				} else if (ch == '\'') {
					// End of the language
					builder.setState(RFC2231State.EQUALS);
				}
				break;
			}
		}

		if (builder.state == RFC2231State.COMMENT || builder.state == RFC2231State.QUOTED) {
			// Left open: closed here
			invalid(ignoreInvalid, input);
			builder.setState(builder.state == RFC2231State.COMMENT ? builder.previousState : RFC2231State.EQUALS);
		}
		if (builder.state == RFC2231State.EQUALS) {
			builder.storeParam(params);
		} else if (builder.state != RFC2231State.PARAM || builder.name.length() > 0) {
			invalid(ignoreInvalid, input);
		}
		value = (String) params.remove(null);
		parameters = params;
	}

	private static void invalid(boolean ignoreInvalid, String input) {
		if (!ignoreInvalid) throw new IllegalArgumentException("Invalid MIME header: " + input);
	}
}
