package com.velronia.commons.fileupload;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.velronia.commons.util.regex.RegexMatch;

public class PatternUtilTest {

	@Test
	public void findsAndExtractsMatches() {
		assertEquals("SIZE=2048", PatternUtil.firstMatch("MAIL FROM:<a@b.c> SIZE=2048", "size[\\s]*=[\\s]*[\\d]+"));
		assertEquals("2048", PatternUtil.extractGroup("MAIL FROM:<a@b.c> SIZE=2048", "size=(([\\d]+))", 1, 2));
		assertEquals(9, PatternUtil.indexOfMatch("<html><p><BODY>", "<body>"));
		List<RegexMatch> found = new ArrayList<RegexMatch>();
		assertEquals(2, PatternUtil.findMatches("see http://a.com and http://b.org", "http://[\\w.]+", found));
		assertEquals("http://b.org", found.get(1).getMatchedString());
		assertTrue(PatternUtil.matches("Buy cheap pills now", "\\bpills\\b"));
		assertTrue(PatternUtil.wildcardMatch("Report_2024.zip", "Report_*.zip", false));
	}

	@Test
	public void answersNothingForNonMatchingInput() {
		assertEquals("", PatternUtil.firstMatch("MAIL FROM:<a@b.c>", "size=[\\d]+"));
		assertEquals("", PatternUtil.extractGroup("MAIL FROM:<a@b.c>", "size=([\\d]+)", 1, 1));
		assertEquals(-1, PatternUtil.indexOfMatch("<html>", "<body>"));
		assertEquals(0, PatternUtil.findMatches("no links here", "http://[\\w.]+", new ArrayList<RegexMatch>()));
		assertFalse(PatternUtil.matches("Buy cheap pillsnow", "\\bpills\\b"));
		assertFalse(PatternUtil.wildcardMatch("Report_2024.txt", "Report_*.zip", false));
		assertFalse(PatternUtil.matches("Pills", "pills", true));
	}
}
