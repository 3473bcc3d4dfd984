/*
 * Checks CommandParser against a table of FETCH item strings. Each case is parsed, its option list
 * is taken from getCommandList, and the option count and the first option's returned command name
 * are compared with expected values. All cases run in order inside one test method, so the first
 * failing assertion stops the cases after it.
 */
package com.velronia.commons.util.net.imap.server;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class CommandParserTest extends TestCase {

	/**
	 * One row of the table; only the first option is checked by name, and the others only through
	 * the count.
	 */
	class ParseCase {
		public String		input;		// Command text to parse
		public String		expected;	// Expected returned command name of the first option
		public int			count;		// Expected number of options
		
		ParseCase( String in, String ex, int count ) {
			input = in;	expected = ex; this.count = count;
		}
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	
	public void testGetCommandList() {
		List cases = new ArrayList();

		cases.add(new ParseCase("(BODY.PEEK[HEADER] BODY.PEEK[1.MIME])", "BODY[HEADER]", 2));
		// The closing bracket comes one character after the opening one, so the parser folds the
		// empty brackets into the option name, BODY.PEEK[], and sets no section.
		cases.add(new ParseCase("(BODY.PEEK[])", "BODY[]", 1));
		// Same as the row above but without parentheses; the constructor wraps the text, so it
		// parses the same way.
		cases.add(new ParseCase("BODY.PEEK[]", "BODY[]", 1));
		cases.add(new ParseCase("(BODY.PEEK[HEADER])", "BODY[HEADER]", 1));
		cases.add(new ParseCase("(BODY.PEEK[HEADER.FIELDS (From Date)])", "BODY[HEADER.FIELDS (\"From\" \"Date\")]", 1));
		cases.add(new ParseCase("(BODY[TEXT])", "BODY[TEXT]", 1));
		cases.add(new ParseCase("(BODY[1.MIME])", "BODY[1.MIME]", 1));
		cases.add(new ParseCase("(BODY[TEXT]<0.393> FLAGS)", "BODY[TEXT]<0>", 2));
		cases.add(new ParseCase("(BODY[])", "BODY[]", 1));
		cases.add(new ParseCase("(RFC822.HEADER)", "RFC822.HEADER", 1));
		cases.add(new ParseCase("(RFC822.TEXT)", "RFC822.TEXT", 1));
		cases.add(new ParseCase("(BODY.PEEK[HEADER.FIELDS (References X-Ref X-Priority X-MSMail-Priority X-MSOESRec Newsgroups)] ENVELOPE RFC822.SIZE UID FLAGS INTERNALDATE)",
				"BODY[HEADER.FIELDS (\"References\" \"X-Ref\" \"X-Priority\" \"X-MSMail-Priority\" \"X-MSOESRec\" \"Newsgroups\")]", 6));
		
		for ( int i=0; i<cases.size(); i++ ) {
			ParseCase pc = (ParseCase)cases.get(i);
			CommandParser parser = new CommandParser(pc.input);
			List options = parser.getCommandList();
			System.out.println("Printing " + (i+1) + ": " + parser.print());
			// getCommandList returns null when the text rebuilt by reverseEngineering differs from
			// the input, so this assertion is what catches a failed round trip.
			assertNotNull("Parser failed for: " + pc.input, options);
			assertEquals("Number of options does not match", pc.count, options.size());
			String expected = pc.expected;
			
			CommandOption option = (CommandOption)options.get(0);
			String output = option.getReturnedCommandName();
			
			assertEquals("Returned command does not match", expected, output);
		}
	}
}
