/*
 * Splits a comma- or semicolon-separated list of email addresses into EmailAddress objects that
 * carry the display name, user id, domain and original text of each address. parse first rejoins
 * pieces that were cut at a comma inside a display name, then hands each whole address to
 * parseAddress. parseAddress splits the address at "@" and then at spaces, and uses removeEnds to
 * strip angle brackets and quotes. The class has no fields, so calls share no state, and main runs
 * parse over sample header values and prints every field.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TokenHolder;

import java.util.ArrayList;

public class AddressParser
{
	
	/**
	 * Returns one EmailAddress per recovered address, in input order; a null argument throws
	 * NullPointerException at the first indexOf call.
	 */
	public EmailAddress[] parse (String emailsStr)
	{
		// Semicolons are treated as address separators as well
		if (emailsStr.indexOf (";") != -1)
			emailsStr = emailsStr.replaceAll (";", ",");
		
		// Holds complete address strings; they are converted to EmailAddress objects only after
		// the whole list has been scanned.
		ArrayList emails = new ArrayList();
		TokenHolder th = new TokenHolder (emailsStr, ",");
		// partial accumulates comma-separated tokens that lack "@" until a token containing "@"
		// completes the address.
		boolean incomplete = false;
		String partial = "";
		for (int j=0; j<th.getTokenCount (); j++)
		{
			String tok = th.getTokenAt (j);
			if (tok.indexOf ("@") == -1)
			{
				// Several consecutive tokens without "@" are concatenated with no comma between
				// them, so only the last comma is restored. Tokens left over after the final "@"
				// token are never added.
				partial += tok;
				incomplete = true;
			}
			else
			{
				if (incomplete)
					emails.add (partial + "," + tok);
				else
					emails.add (tok);
				partial = "";
				incomplete = false;
			}
		}
		
		// The array has exactly as many entries as complete strings were collected, so an input
		// with no "@" at all yields an empty array.
		EmailAddress [] addresses = new EmailAddress [emails.size()];
		for (int j=0; j<emails.size(); j++)
		{
			addresses [j] = parseAddress (emails.get (j).toString());
		}
		return addresses;
	}
	
	/**
	 * Builds a single EmailAddress from one address string, which is split first at "@" and then
	 * at spaces.
	 */
	private EmailAddress parseAddress (String str)
	{
		EmailAddress ea = new EmailAddress();
		TokenHolder th;
		
		th = new TokenHolder (str, "@");
		// With only one "@" token, just the original text is set; personal, user id and domain
		// keep whatever EmailAddress starts with.
		if (th.getTokenCount () == 1)
		{
			ea.setOriginal (str);
			return ea;
		}
		
		String personal = "";
		String domain   = th.getTokenAt (th.getTokenCount() - 1);
		
		for (int j=0; j<th.getTokenCount () - 1; j++)
		{				
			if (j == 0)
			{
				personal = personal + th.getTokenAt (j);
			}
			else
				personal = personal + "@" + th.getTokenAt (j);			
		}
				
		// The last space-separated word of personal is the user id ("<chris"), and the words
		// before it form the display name.
		th = new TokenHolder (personal, " ");
		TokenHolder th2 = new TokenHolder (domain, " ");
		
		// Strips "<", ">" and a quote, one character from each matching end, in that order:
		// "<chris" becomes "chris".
		ea.setUserId (removeEnds (removeEnds (removeEnds (th.getTokenAt (th.getTokenCount ()-1), "<"), ">"), "\""));
		// Only the first space-separated word of the domain is kept, so trailing text such as "
		// (Mail Delivery System)" is discarded.
		ea.setDomain (removeEnds (removeEnds (removeEnds (th2.getTokenAt (0), ">"), "<"), "\""));
		personal = "";
		// Each word is prefixed with a space; the leading space is removed by the trim inside
		// removeEnds and by the final trim.
		for (int j=0; j<th.getTokenCount () - 1; j++)
			personal += " " + th.getTokenAt (j);
		
		ea.setPersonal (removeEnds (removeEnds (removeEnds (personal, ">"), "<"), "\"").trim ());
		ea.setOriginal (str);
						
		return ea;
	}
	
	/**
	 * Demonstration driver that parses fixed samples, including quoted names with commas, encoded
	 * words, bare addresses, "@" inside a display name and a trailing parenthesised comment, and
	 * prints the fields of each result.
	 */
	public static void main (String []args)
	{
		AddressParser ap = new AddressParser();
		String str = "\"Carter, Dana\" <Dana.Carter@steelco.example>,\"Hughes, Robin\" <Robin.Hughes@steelco.example>";
		EmailAddress[] addresses = ap.parse (str);
		System.out.println ("Complete: " + str);
		for (int j=0; j<addresses.length; j++)
		{
			EmailAddress ea = addresses [j];
			System.out.println ("Original: " + ea.getOriginal ());
			System.out.println ("Personal: " + ea.getPersonal ());
			System.out.println ("UserId: " + ea.getUserId ());
			System.out.println ("Domain: " + ea.getDomain ());
			System.out.println ("==========================================");
		}
		
		System.out.println ("=========================================");
		str = "=?iso-8859-2?Q?Novak_P=E9ter?= <novak.peter@isp.example>";
		addresses = ap.parse (str);
		System.out.println ("Complete: " + str);
		for (int j=0; j<addresses.length; j++)
		{
			EmailAddress ea = addresses [j];
			System.out.println ("Original: " + ea.getOriginal ());
			System.out.println ("Personal: " + ea.getPersonal ());
			System.out.println ("UserId: " + ea.getUserId ());
			System.out.println ("Domain: " + ea.getDomain ());
			System.out.println ("==========================================");
		}
		
		System.out.println ("=========================================");
		str = "postmaster@mailhost.example";
		addresses = ap.parse (str);
		System.out.println ("Complete: " + str);
		for (int j=0; j<addresses.length; j++)
		{
			EmailAddress ea = addresses [j];
			System.out.println ("Original: " + ea.getOriginal ());
			System.out.println ("Personal: " + ea.getPersonal ());
			System.out.println ("UserId: " + ea.getUserId ());
			System.out.println ("Domain: " + ea.getDomain ());
			System.out.println ("==========================================");
		}
		
		System.out.println ("=========================================");
		str = "\"Jordan\" <jordan@mail.example>";
		addresses = ap.parse (str);
		System.out.println ("Complete: " + str);
		for (int j=0; j<addresses.length; j++)
		{
			EmailAddress ea = addresses [j];
			System.out.println ("Original: " + ea.getOriginal ());
			System.out.println ("Personal: " + ea.getPersonal ());
			System.out.println ("UserId: " + ea.getUserId ());
			System.out.println ("Domain: " + ea.getDomain ());
			System.out.println ("==========================================");
		}
		
		System.out.println ("=========================================");
		str = "<boss@nil.test>, \"Giant; \"Big\" Box\" <sysservices@example.net>";
		addresses = ap.parse (str);
		System.out.println ("Complete: " + str);
		for (int j=0; j<addresses.length; j++)
		{
			EmailAddress ea = addresses [j];
			System.out.println ("Original: " + ea.getOriginal ());
			System.out.println ("Personal: " + ea.getPersonal ());
			System.out.println ("UserId: " + ea.getUserId ());
			System.out.println ("Domain: " + ea.getDomain ());
			System.out.println ("==========================================");
		}
		
		System.out.println ("=========================================");
		str = "Mary Smith <mary@x.test>, jdoe@example.org, Who? <one@y.test>";
		addresses = ap.parse (str);
		System.out.println ("Complete: " + str);
		for (int j=0; j<addresses.length; j++)
		{
			EmailAddress ea = addresses [j];
			System.out.println ("Original: " + ea.getOriginal ());
			System.out.println ("Personal: " + ea.getPersonal ());
			System.out.println ("UserId: " + ea.getUserId ());
			System.out.println ("Domain: " + ea.getDomain ());
			System.out.println ("==========================================");
		}
		
		System.out.println ("=========================================");
		str = "\"Walker, Sam T\" <Sam_T_Walker@bank.example>";
		addresses = ap.parse (str);
		System.out.println ("Complete: " + str);
		for (int j=0; j<addresses.length; j++)
		{
			EmailAddress ea = addresses [j];
			System.out.println ("Original: " + ea.getOriginal ());
			System.out.println ("Personal: " + ea.getPersonal ());
			System.out.println ("UserId: " + ea.getUserId ());
			System.out.println ("Domain: " + ea.getDomain ());
			System.out.println ("==========================================");
		}
		
		System.out.println ("=========================================");
		str = "=?EUC-KR?Q?=B8=DE=C0=CF_=C0=FC=B4=DE_=BC=AD=BA=F1=BD=BA?= <postmaster@nate.com>";
		addresses = ap.parse (str);
		System.out.println ("Complete: " + str);
		for (int j=0; j<addresses.length; j++)
		{
			EmailAddress ea = addresses [j];
			System.out.println ("Original: " + ea.getOriginal ());
			System.out.println ("Personal: " + ea.getPersonal ());
			System.out.println ("UserId: " + ea.getUserId ());
			System.out.println ("Domain: " + ea.getDomain ());
			System.out.println ("==========================================");
		}
		System.out.println ("=========================================");
		str = "MAILER-DAEMON@mx.uol.com.br (Mail Delivery System)";
		addresses = ap.parse (str);
		System.out.println ("Complete: " + str);
		for (int j=0; j<addresses.length; j++)
		{
			EmailAddress ea = addresses [j];
			System.out.println ("Original: " + ea.getOriginal ());
			System.out.println ("Personal: " + ea.getPersonal ());
			System.out.println ("UserId: " + ea.getUserId ());
			System.out.println ("Domain: " + ea.getDomain ());
			System.out.println ("==========================================");
		}
		System.out.println ("=========================================");
		str = "<user1@company.example>, <user2@company.example>,<autoresponder@company.example>, <sales@company.example>";
		addresses = ap.parse (str);
		System.out.println ("Complete: " + str);
		for (int j=0; j<addresses.length; j++)
		{
			EmailAddress ea = addresses [j];
			System.out.println ("Original: " + ea.getOriginal ());
			System.out.println ("Personal: " + ea.getPersonal ());
			System.out.println ("UserId: " + ea.getUserId ());
			System.out.println ("Domain: " + ea.getDomain ());
			System.out.println ("==========================================");
		}
		System.out.println ("=========================================");
		str = "\"Chris@Lee\" <chris@mail.example>";
		addresses = ap.parse (str);
		System.out.println ("Complete: " + str);
		for (int j=0; j<addresses.length; j++)
		{
			EmailAddress ea = addresses [j];
			System.out.println ("Original: " + ea.getOriginal ());
			System.out.println ("Personal: " + ea.getPersonal ());
			System.out.println ("UserId: " + ea.getUserId ());
			System.out.println ("Domain: " + ea.getDomain ());
			System.out.println ("==========================================");
		}
		System.out.println ("=========================================");
	}
	
	/**
	 * Trims str, then removes one leading and one trailing character if they match rem. Because it
	 * always cuts exactly one character, callers pass one-character strings. For example, "\"x\""
	 * with "\"" yields "x", and "<" with "<" yields "".
	 */
	public String removeEnds (String str, String rem)
	{
		str = str.trim();
		if (str.startsWith (rem))
			str = str.substring (1);
		
		if (str.endsWith (rem))
			str = str.substring (0, str.length () - 1);
		return str;
	}	
}
