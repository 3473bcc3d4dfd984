package com.velronia.commons.util.net.imap.server;

import static org.junit.Assert.*;

import org.junit.Test;

public class MimeCompoundHeaderTest {

	@Test
	public void rfc2231ParametersAreJoinedAndDecoded() {
		MimeCompoundHeader type = new MimeCompoundHeader("application/pdf; NAME*0=\"quarterly-\"; name*1=report.pdf (a comment)");
		assertEquals("application/pdf", type.getValue());
		assertEquals("quarterly-report.pdf", type.getParameter("name"));
		assertEquals("résumé.pdf", new MimeCompoundHeader("attachment; filename*=iso-8859-1'en'r%E9sum%E9.pdf").getParameter("filename"));
		// Only sections marked with '*' are percent-decoded, in the charset of the first section
		assertEquals("résumé.pdf", new MimeCompoundHeader("attachment; filename*0*=utf-8''r%C3%A9; filename*1*=sum%C3%A9.pdf").getParameter("filename"));
		assertEquals("résum%C3%A9.pdf", new MimeCompoundHeader("attachment; filename*0*=utf-8''r%C3%A9; filename*1=sum%C3%A9.pdf").getParameter("filename"));
		assertEquals("résumé.pdf", new MimeCompoundHeader("attachment; filename*0*=utf-8''r%C3; filename*1*=%A9sum%C3%A9.pdf").getParameter("filename"));
		assertEquals("a \"b\".txt", new MimeCompoundHeader("inline; filename=\"a \\\"b\\\".txt\"").getParameter("filename"));
	}

	@Test
	public void invalidParametersAndTheWrittenForm() {
		for (String invalid : new String[] { "attachment; filename", "attachment; filename=\"open" }) {
			try {
				new MimeCompoundHeader(invalid);
				fail(invalid);
			} catch (IllegalArgumentException expected) {
			}
		}
		ContentDisposition lenient = new ContentDisposition("Form-Data; filename", true);
		assertEquals("attachment", lenient.getValue());
		assertNull(lenient.getParameter("filename"));

		// A value that is not a token is quoted, a non-ASCII one written in the RFC 2231 form, and
		// the line folded before column 76
		assertEquals("inline; title=\"a b\";\r\n\tfilename*=utf-8''r%C3%A9sum%C3%A9.pdf",
				new ContentDisposition("INLINE").setParameter("title", "a b").setParameter("filename", "résumé.pdf").toString());
	}
}
