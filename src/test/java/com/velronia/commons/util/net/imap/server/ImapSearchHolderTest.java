package com.velronia.commons.util.net.imap.server;

import static org.junit.Assert.*;

import org.junit.Test;

public class ImapSearchHolderTest {

	@Test
	public void criteriaBecomePredicates() {
		ImapSearchHolder search = new ImapSearchHolder("SEARCH 2:* NOT DELETED SUBJECT Quarterly UNSEEN UID 3:5 ALL");
		assertEquals(2, search.getStartingSequence());
		assertEquals(Integer.MAX_VALUE, search.getEndingSequence());
		assertEquals(ImapSearchHolder.FLAG_FOUND_WITH_NOT, search.getDeleted());
		assertEquals("Quarterly", search.getSubject());
		assertEquals(ImapSearchHolder.FLAG_FOUND, search.getUnSeen());
		assertEquals(3, search.getUidStart());
		assertEquals(5, search.getUidEnd());

		// A negated string keeps the NOT mark, and an argument is never taken as the sequence set
		ImapSearchHolder negated = new ImapSearchHolder("SEARCH NOT FROM bob LARGER 1000");
		assertEquals("_NOT_bob", negated.getFrom());
		assertEquals("1000", negated.getLarger());
		assertNull(negated.getSequenceSet());

		// HEADER takes the rest of the criteria as its value; OR its two operands
		ImapSearchHolder header = new ImapSearchHolder("SEARCH HEADER X-Tag a:b SEEN");
		assertEquals("X-Tag", header.getHeaderName());
		assertEquals("a:b SEEN", header.getHeaderValue());
		assertEquals(ImapSearchHolder.FLAG_MISSING, header.getSeen());
		assertEquals("SEEN:FLAGGED", new ImapSearchHolder("SEARCH OR SEEN FLAGGED").getOr());
	}
}
