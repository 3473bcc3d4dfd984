package com.velronia.commons.util.net.imap.server;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FetchRequestParsingTest {

	@Test
	public void fetchItemsWithSectionsHeaderListsAndPartials() {
		List options = new CommandParser("(UID RFC822.SIZE BODY.PEEK[HEADER.FIELDS (From Subject)] BODY[1.2]<0.10>)").getCommandList();
		assertEquals(4, options.size());
		CommandOption fields = (CommandOption) options.get(2);
		assertEquals("BODY.PEEK", fields.getOption());
		assertEquals("HEADER.FIELDS", fields.getSection());
		assertEquals(Arrays.asList("From", "Subject"), fields.getParameter());
		assertEquals("BODY[HEADER.FIELDS (\"From\" \"Subject\")]", fields.getReturnedCommandName());
		CommandOption part = (CommandOption) options.get(3);
		assertTrue(part.isSectionForMime());
		assertEquals(0, part.getPartialStartPos());
		assertEquals(10, part.getPartialLength());
		assertEquals("BODY[1.2]<0>", part.getReturnedCommandName());

		// A bare list is wrapped, a macro expanded, and a list that does not rebuild the same is refused
		assertEquals("FLAGS", new CommandParser("UID FLAGS").getCommandList().get(1).toString());
		assertEquals("[FLAGS, INTERNALDATE, RFC822.SIZE, ENVELOPE]", new CommandParser("ALL").getCommandList().toString());
		assertNull(new CommandParser("(FLAGS BODY[1)").getCommandList());
		assertNull(new CommandParser("(FLAGS) UID").getCommandList());
	}

	@Test
	public void flagListsAndLiteralLengths() {
		assertEquals(Arrays.asList("deleted", "seen"), ImapRequestParser.parseFlags("A3 STORE 1:2 +FLAGS (\\Deleted \\Seen)"));
		assertTrue(ImapRequestParser.parseFlags("A3 STORE 1 FLAGS \\Seen").isEmpty());
		assertEquals(310, ImapRequestParser.parseOctetLength("A1 APPEND INBOX (\\Seen) {310}"));
		assertEquals(-1, ImapRequestParser.parseOctetLength("A1 APPEND INBOX {}"));
	}
}
