package com.velronia.commons.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 *
 * QuotedPrintable is a utility class for encoding and decoding a
 * string into a quoted-printable format.
 *
 */

public class QuotedPrintable {
	/**
	 * Returns the character as two uppercase hex digits
	 */
	protected static String convertChar(int c) {
		// Two uppercase hex digits for 0 to 255. Example: 10 gives "A", padded to "0A"; 255 gives
		// "FF".
		String ns = Integer.toString(c, 16).toUpperCase();
		if (ns.length() == 1) // Add the leading zero
			ns = "0" + ns;
		return ns;
	}


	/**
	 * Replaces the character at index with its =XX escape
	 */
	protected static void convertQPWhitespace(StringBuffer ary, int index) {
		int c = ary.charAt(index);
		if (c < 0)
			c = (256 - c);
		// The character becomes '=' followed by its hex code, so a space at index i turns into
		// "=20" and the buffer grows by 2.
		ary.setCharAt(index, '=');
		ary.insert(index + 1, QuotedPrintable.convertChar(c));
	}


	/**
	 * Performs the actual decoding algorithm
	 */
	static public void decodeFromReader(Reader r, long length, OutputStream results)
	throws IOException {
		// length limits how many input characters are consumed, not how many bytes are written.
		long totalChars = 0;
		String ns = "";
		char[] chars;

		// Cycle through the entire loop
		while (totalChars < length) {
			int x = 0;
			x = r.read();
			totalChars++;
			if (x == -1)
				throw new IOException("Unexpected EOF in QUotedPrintable.decodeFromReader()");
			ns = "";

			// Handle the string
			if (x == '=') {
				// "=" followed by two hex digits becomes one byte; for example "=3D" gives '='. A
				// letter that is not hex fails in parseInt and is reported as an IOException.
				chars = new char[2];
				chars[0] = (char)r.read();
				totalChars++;

				if (Character.isLetterOrDigit(chars[0])) {
					chars[1] = (char)r.read();
					totalChars++;
					try {
						ns = new String(chars);
						results.write((char)Integer.parseInt(ns, 16));
					}
					catch (NumberFormatException nfe) {
						throw new IOException("Invalid bytes! '=' followed by \"" + new String(chars) + "\"");
					}
				}
				else {
					// A soft line break ("=", optional tabs or spaces, then CRLF or LF) produces
					// no output.
					while (isQPWhitespace(chars[0])) {
						chars[0] = (char)r.read();
						totalChars++;
					}
					if (chars[0] == '\r') {
						chars[0] = (char)r.read();
						if (chars[0] == '\n')
							totalChars++;
						else
							throw new IOException("\"=<whitespace>\\r\" not followed by \\n");
					}else if (chars[0] != '\n')
						throw new IOException("\"=<whitespace>\" not followed by linebreak");
				}

			}
			else {
				// Check for a linebreak RFC822 line break
				if (x == '\r') {
					// A CR must be followed by LF; a lone CR is an error.
					x = r.read();
					if (x != '\n')
						throw new IOException("\"=<whitespace>\\r\" not followed by \\n");
					else {
						x = '\n';
						totalChars++;
					}
				}

				// Every line break is written as CRLF, whether the input had LF or CRLF.
				if (x == '\n') { // This function was written for net line breaks
					results.write('\r');
				}

				// Handle any strings cast as characters
				results.write((char)x);
			}
		}

		// Make sure we don't read more than the given length
		if (totalChars > length)
			throw new IOException("Parse Error in QuotedPrintable: Read too many characters");
	}


	/**
	 * Decodes a Strings from the QuotedPrintable
	 */
	static public String decodeString(String source) throws IOException {
		// The string length is the character limit. Each byte is one character, as encodeString
		// writes them.
		int length = source.length();
		ByteArrayOutputStream results = new ByteArrayOutputStream(length);
		Reader r = new StringReader(source);
		decodeFromReader(r, length, results);
		return results.toString("ISO-8859-1");
	}


	/**
	 * Encode a String into a QuotedPrintable
	 */
	public static String encodeString(String ns) {
		int loop = 0;
		int startpos = 0;
		int newlinepos = 0;
		boolean crlf = false;
		StringBuffer rns = new StringBuffer();
		StringBuffer line;

		// First break the string into it's CRLF's
		while (startpos < ns.length()) {
			// Lines are split on CRLF only; a lone LF stays in the line and is escaped as "=0A".
			newlinepos = ns.substring(startpos).indexOf("\r\n");
			if (newlinepos != -1) {
				line = new StringBuffer(ns.substring(startpos, startpos + newlinepos));
				startpos = (startpos + newlinepos + 2);
				crlf = true;
			}
			else {
				line = new StringBuffer(ns.substring(startpos));
				startpos = ns.length();
				crlf = false;
			}

			// convert all non printable characters, =,; and any white space at end of line
			loop = 0;
			while (loop < line.length()) {
				int c = line.charAt(loop);
				if (c < 0)
					c = (256 - c);
				// A character above 255 has no one-byte code: it is written as '?', as
				// getBytes("ISO-8859-1") does.
				if (c > 255) {
					c = '?';
					line.setCharAt(loop, '?');
				}
				// Kept as is: 32 to 60, 62 to 126, and tab. Everything else, including '=',
				// becomes =XX; "a=b" gives "a=3Db". loop then skips the two hex digits.
				if ((c < 32 || c > 60) && (c < 62 || c > 126) && c != 9) {
					line.setCharAt(loop, '=');
					line.insert(loop + 1, QuotedPrintable.convertChar(c));
					loop = loop + 2;
				}
				loop++;
			}

			// Check for white space at the end of the line
			loop = (line.length() - 1);
			// A trailing space or tab is escaped, so "ab " becomes "ab=20". A one-character line
			// is checked too.
			if (loop >= 0 && QuotedPrintable.isQPWhitespace(line.charAt(loop))) {
				QuotedPrintable.convertQPWhitespace(line, loop);
			}

			// Convert the line to a QuotedPrintable line
			loop = line.length();
			// Each pass emits at most 75 encoded characters plus "=" and CRLF. The break is moved
			// so an =XX escape is never cut and no space or tab sits directly before the soft
			// break.
			while (loop >= 0) {
				if (loop <= 76) { // The string is short enough to be concatinated
					rns.append(line.toString());
					if (crlf) {
						rns.append("\r\n");
					}
					loop = -1;
				}
				else if (QuotedPrintable.isQPWhitespace(line.charAt(72))) { // White space at the end
					QuotedPrintable.convertQPWhitespace(line, 72);
					line.insert(75, "=\r\n");
					rns.append(line.toString().substring(0, 78));
					line = new StringBuffer(line.toString().substring(78));
					loop = line.length();
				}
				else if (QuotedPrintable.isQPWhitespace(line.charAt(73))
						|| line.charAt(73) == '=') {
					line.insert(73, "=\r\n");
					rns.append(line.toString().substring(0, 76));
					line = new StringBuffer(line.toString().substring(76));
					loop = line.length();
				}
				else if (QuotedPrintable.isQPWhitespace(line.charAt(74))
						|| line.charAt(74) == '=') {
					line.insert(74, "=\r\n");
					rns.append(line.toString().substring(0, 77));
					line = new StringBuffer(line.toString().substring(77));
					loop = line.length();
				}
				else {
					line.insert(75, "=\r\n");
					rns.append(line.toString().substring(0, 78));
					line = new StringBuffer(line.toString().substring(78));
					loop = line.length();
				}
			}
		}

		return rns.toString();
	}


	/********************************************************************************
	 * Encodes the InputStream, and sends it to the given Writer.  It
	 * encodes it to quoted-printable and returns the number of characters produced.
	 *********************************************************************************/
	public static long encodeToWriter(Writer writer, long lengthbased_on, InputStream source)
	throws IOException {
		// lengthbased_on counts input bytes still to read. -1 never reaches zero, so it reads
		// until the end of the stream. A null writer only counts. The total includes inserted soft
		// breaks.
		byte[] one = new byte[1];
		long total_out = 0; // Total charcters out
		StringBuffer inbuffer = new StringBuffer();
		int outBuffer = 0;
		int tocopy = 0;

		BufferedInputStream bis = new BufferedInputStream(source);
		while (lengthbased_on != 0 && hasMoreInput(bis) || inbuffer.length() != 0) {
			// The buffer is filled to 78 characters before each chunk, enough for 75 characters
			// plus "=\r\n".
			while (inbuffer.length() < 78 && lengthbased_on != 0 && hasMoreInput(bis)) {
				bis.read(one, 0, 1);
				lengthbased_on--;
				int c = one[0];
				if (c < 0)
					c = (256 + c);
				// CR and LF are kept literal so CRLF pairs can be found below; other control bytes
				// and '=' are escaped.
				if ((c >= 32 && c <= 60) || (c >= 62 && c <= 126) || c == 9 | c == 13 | c == 10)
					inbuffer.append(new Character((char)one[0]).toString());
				else
					inbuffer.append("=" + convertChar(c));
			}

			// Check for new line
			int nl = inbuffer.toString().indexOf("\r\n");
			// At the end of input, the whole remaining buffer is treated as a final line.
			if (nl == -1 && (lengthbased_on == 0 || !hasMoreInput(bis)))
				nl = inbuffer.length(); // There is no nl, but this is the last of the input

			// Handle any white space at the end
			if (nl > 0 && QuotedPrintable.isQPWhitespace(inbuffer.charAt(nl - 1))) {
				char c = inbuffer.charAt(nl - 1);
				inbuffer.setCharAt(nl - 1, '=');
				inbuffer.insert(nl, QuotedPrintable.convertChar(c));
				nl = nl + 2;
			}

			// Determine the line length to examine
			int lineLength = nl;
			if (nl == -1)
				lineLength = inbuffer.length() - 1;

			// Handle foraign line breaks.
			int lb = inbuffer.toString().indexOf("\r");
			// A CR or LF that is not part of the first CRLF is escaped as =0D or =0A. While input
			// remains and the buffer holds no CRLF, the last position is left alone because its
			// partner may come next.
			while (lb >= 0 && lb < (lineLength - ((nl >= 0 || lengthbased_on == 0 || !hasMoreInput(bis)) ? 0: 1))) {
				inbuffer.setCharAt(lb, '=');
				inbuffer.insert(lb + 1, QuotedPrintable.convertChar(13));
				nl = nl + 2;
				lineLength = lineLength + 2;
				lb = inbuffer.toString().indexOf("\r");
			}
			lb = inbuffer.toString().indexOf("\n");
			while (lb >= 0 && lb < lineLength) {
				inbuffer.setCharAt(lb, '=');
				inbuffer.insert(lb + 1, QuotedPrintable.convertChar(10));
				nl = nl + 2;
				lineLength = lineLength + 2;
				lb = inbuffer.toString().indexOf("\n");
			}

			// Determine how many characters to send
			nl = inbuffer.toString().indexOf("\r\n");
			// A CRLF within the first 76 characters ends the chunk, and the CRLF is copied with
			// it.
			if (nl <= 76 && nl >= 0) // There is a natural break in the length of 76
				tocopy = (nl+2);
			else { // No natural break, look for the equals sign
				outBuffer = inbuffer.substring(0, 76 <= inbuffer.length() ? 76: inbuffer.length()).lastIndexOf("=");
				// With an '=' past position 72, the soft break goes before it so the escape is not
				// split.
				if (outBuffer > 72) { //Safe to copy to = line, max length = 3
					inbuffer.insert(outBuffer, "=\r\n");
					tocopy = (outBuffer + 3);
				}
				else {
					outBuffer = 76 <= inbuffer.length() ? 76: inbuffer.length(); //Safe to copy a block of 72, max length = 76
					if (outBuffer > 75) {
						inbuffer.insert(75, "=\r\n");
						tocopy = (78);
					}
					else {
						tocopy = outBuffer;
					}
				}
			}

			// Store the position
			total_out = total_out + tocopy;

			// Write the string
			if (writer != null)
				writer.write(inbuffer.substring(0, tocopy));

			// Clear the inBuffer
			inbuffer.delete(0, tocopy);
		} //While
		return total_out;
	}


	/**
	 * Returns the number of bytes the InputStream will be if encoded
	 */
	public static long getEncodedLength(InputStream source)
	throws IOException {
		// Counts characters only: a null writer and -1 mean read everything and write nothing.
		return QuotedPrintable.encodeToWriter(null, -1, source);
	}


	/**
	 * Returns true for a tab or a space
	 */
	protected static boolean isQPWhitespace(int c) {
		// Tab is 9, space is 32.
		if (c != 9 && c != 32)
			return false;
		return true;
	}


	/**
	 * Returns true if the stream has another byte to read
	 */
	private static boolean hasMoreInput(BufferedInputStream bis) throws IOException {
		bis.mark(1);
		int next = bis.read();
		bis.reset();
		return next != -1;
	}


	public static void main(String[] args) {
		if (args.length != 2) {
			System.out.println("Usage: java eln.util.QuotedPrintable -[d][e] <filename>");
			System.out.println("where: -d == decode the file named <filename>.qp into <filename>");
			System.out.println("where: -e == encode the file named <filename> into <filename>.qp");
			System.exit(0);
		}

		// File objects representing the plain text and encoded files
		File in = new File(args[1]);
		File out = new File(args[1] + ".qp");
		// File streams which are used to read/write to the files
		FileInputStream f_in = null;
		FileOutputStream f_out = null;

		// -d reads <filename>.qp and writes <filename>; -e does the reverse.
		if (args[0].equals("-d")) { // decode 'out' (filename.qp) into 'in' (filename)
			// Attempt to open the file
			try {
				System.out.println("Opening encoded file: " + args[1] + ".qp");
				f_in = new FileInputStream(out);
			}
			catch (java.io.FileNotFoundException fnfe) {
				System.err.println("Error opening file:\n\r" + fnfe);
				return;
			}
			// Read the file out into a byte array
			byte[] encoded = new byte[(int)out.length()];
			try {
				f_in.read(encoded, 0, (int)out.length());
			}
			catch (java.io.IOException ioe) {
				System.err.println("Error reading encoded file: \r\n" + ioe);
			}
			finally {
				try {
					f_in.close();
				}
				catch (java.io.IOException ce) {
					System.err.println("Error closing encoded file: \r\n" + ce);
				}
			}
			// Decode the file into a new byte array output stream
			java.io.ByteArrayOutputStream plain = new java.io.ByteArrayOutputStream();
			try {
				FileReader reader = new FileReader(out);
				try {
					QuotedPrintable.decodeFromReader(reader, out.length(), plain);
				}
				finally {
					reader.close();
				}
			}
			catch (java.io.IOException ioe) {
				System.err.println("Error reading encoded file: \r\n" + ioe);
				return;
			}
			byte[] plain_byte_array = plain.toByteArray();
			// Create an output stream to send the plain text to a file
			try {
				System.out.println("Creating plain file: " + args[1]);
				f_out = new FileOutputStream(in);
			}
			catch (java.io.IOException ioe) {
				System.err.println("Error creating output file:\n\r" + ioe);
				return;
			}
			// Write the byte array to the file
			try {
				f_out.write(plain_byte_array, 0, plain_byte_array.length);
			}
			catch (java.io.IOException ioe) {
				System.err.println("Error writing plain file: \r\n" + ioe);
			}
			finally {
				try {
					f_out.close();
				}
				catch (java.io.IOException ce) {
					System.err.println("Error closing plain file: \r\n" + ce);
				}
			}
		}
		else if (args[0].equals("-e")) { // encod 'in' (filename) into 'out' (filename.qp)
			// Attempt to open the file
			try {
				System.out.println("Opening plain file: " + args[1]);
				f_in = new FileInputStream(in);
			}
			catch (java.io.FileNotFoundException fnfe) {
				System.err.println("Error opening file:\n\r" + fnfe);
				return;
			}
			// Read the file out into a byte array
			byte[] plain = new byte[(int)in.length()];
			try {
				f_in.read(plain, 0, (int)in.length());
			}
			catch (java.io.IOException ioe) {
				System.err.println("Error reading encoded file: \r\n" + ioe);
			}
			finally {
				try {
					f_in.close();
				}
				catch (java.io.IOException ce) {
					System.err.println("Error closing plain file: \r\n" + ce);
				}
			}
			// Write the encoded byte array out to the out file
			try {
				System.out.println("Creating encoded file: " + args[1] + ".qp");
				FileWriter encoded = new FileWriter(new File(args[1] + ".qp"));
				try {
					QuotedPrintable.encodeToWriter(encoded, plain.length, new java.io.ByteArrayInputStream(plain));
				}
				finally {
					encoded.close();
				}
			}
			catch (java.io.IOException ioe) {
				System.err.println("Error creating output file:\n\r" + ioe);
			}
		}

	}

}
