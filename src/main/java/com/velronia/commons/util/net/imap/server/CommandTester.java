/*
 * Runs four hand-made FETCH item strings through CommandParser and prints each input beside the
 * text rebuilt by reverseEngineering, so differences are seen by eye; nothing is asserted.
 */
package com.velronia.commons.util.net.imap.server;

public class CommandTester {


	public static void main(String[] args){
		
		
		System.out.print("Test 1\n");
		CommandParser parser = new CommandParser("(BODY.PEEK[HEADER.FIELDS "
				+ " (References X-Ref X-Priority X-MSMail-Priority X-MSOESRec Newsgroups)]"
				+ " ENVELOPE RFC822.SIZE UID FLAGS INTERNALDATE)");
		
		System.out.println("Original : " + "(BODY.PEEK[HEADER.FIELDS "
				+ " (References X-Ref X-Priority X-MSMail-Priority X-MSOESRec Newsgroups)]"
				+ " ENVELOPE RFC822.SIZE UID FLAGS INTERNALDATE)");
		System.out.println("New      : " + parser.reverseEngineering());
		System.out.println("================================");
	
		
		System.out.print("Test 2\n");
		// The closing parenthesis before the end makes parse return early, so only BODY, ENVELOPE,
		// RFC822.SIZE and UID are kept, and the rebuilt text is (BODY ENVELOPE RFC822.SIZE UID).
		CommandParser parser1 = new CommandParser("(BODY ENVELOPE RFC822.SIZE UID FLAGS) INTERNALDATE)");
		System.out.println("Original : (BODY ENVELOPE RFC822.SIZE UID FLAGS) INTERNALDATE)");
		System.out.println("New      : " + parser1.reverseEngineering());
		System.out.println("================================");

		System.out.print("Test 3\n");
		// An opening parenthesis inside an option name is ignored, and the final one closes
		// INTERNALDATE, so the rebuilt text drops the extra character.
		CommandParser parser2 = new CommandParser("(BODY ENVELOPE RFC822.SIZE UID FLAGS INTERNALDATE()");
		System.out.println("Original : (BODY ENVELOPE RFC822.SIZE UID FLAGS INTERNALDATE()");
		System.out.println("New      : " + parser2.reverseEngineering());

		System.out.print("Test 4\n");
		// The constructor wraps unbracketed input, so this rebuilds as (UID FLAGS).
		CommandParser parser3 = new CommandParser("UID FLAGS");
		System.out.println("Original : UID FLAGS");
		System.out.println("New      : " + parser3.reverseEngineering());
	}

}
