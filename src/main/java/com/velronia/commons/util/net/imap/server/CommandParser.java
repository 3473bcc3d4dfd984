package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses an IMAP FETCH item list into CommandOption objects, then checks the result by rebuilding
 * the text from those objects.
 */
public class CommandParser {

	private List		options			= new ArrayList();
	private String		commandText 	= "";
	
	public CommandParser (String commandText) {
		this.commandText = commandText.trim();
		// A bare list such as "UID FLAGS" becomes "(UID FLAGS)". Parsing only starts after an
		// opening parenthesis, and getCommandList compares against this wrapped text.
		if (!this.commandText.startsWith("(")) {
			this.commandText = "(" + this.commandText + ")";
		}
		
		// The result of parse is not kept. A list cut short by an early ')' is still rejected by
		// getCommandList, because the rebuilt text comes out shorter.
		parse(this.commandText);
	}

	
	/**
	 * Returns null when the rebuilt text differs from the wrapped input in any way, so an extra
	 * bracket or unparsed text rejects the whole list.
	 */
	public List getCommandList() {
		// A lone ALL, FAST or FULL macro is expanded without the round-trip check. The stored list
		// is kept, so each call returns a freshly expanded list.
		if ( options.size() == 1 ) {
			String command;
			if ( ( command = ((CommandOption)options.get(0)).toString()).equalsIgnoreCase("ALL")) {
				List options = new ArrayList();
				options.add(new CommandOption("FLAGS"));
				options.add(new CommandOption("INTERNALDATE"));
				options.add(new CommandOption("RFC822.SIZE"));
				options.add(new CommandOption("ENVELOPE"));
				return options;
			}
			if ( command.equalsIgnoreCase("FAST")) {
				List options = new ArrayList();
				options.add(new CommandOption("FLAGS"));
				options.add(new CommandOption("INTERNALDATE"));
				options.add(new CommandOption("RFC822.SIZE"));
				return options;
			}
			if ( command.equalsIgnoreCase("FULL")) {
				List options = new ArrayList();
				options.add(new CommandOption("FLAGS"));
				options.add(new CommandOption("INTERNALDATE"));
				options.add(new CommandOption("RFC822.SIZE"));
				options.add(new CommandOption("ENVELOPE"));
				options.add(new CommandOption("BODY"));
				return options;
			}
		}
		
		if (!commandText.equals(reverseEngineering()) ) {
			// Reverse engineering gave a result that is different than what the user entered
			// Most likely, the user entered something invalid
			return null;
		} else {
			return options;
		}
	}


	/**
	 * Character state machine. Each option is added to options once a space or the final ')' ends
	 * it. Returns false only when ')' closes the list before the last character; options added
	 * before that point stay.
	 */
	private boolean parse( String input ) {

		char[]					inArr = input.toCharArray();
		int						charsSinceBracket = 0;		// Characters seen since the opening bracket
		StringBuffer			name = new StringBuffer();	// Option name
		StringBuffer			section = new StringBuffer();		// Section text
		StringBuffer			parameters = new StringBuffer();	// Parameters list
		int						state = 0;					// State Machine. Explained below
		StringBuffer			partialParameters = new StringBuffer();
		CommandOption			commandObject = new CommandOption();	// Represents a parsed command
		List					paramterTokens = new ArrayList();		// A list of parameters for a command. After parsing, this is passed to CommandOption
		
		//
		// State 0 = None of the following:
		// state 1 = name (BODY, RFC822...)
		// state 2 = section text (Inside Brackets)
		// state 3 = parameters (Inside Parentheses)
		// state 4 = partial parameters (<start.length>)
		//
	
		for ( int i=0; i<input.length(); i++ ) {
			
			// Counts characters after '['. A count of 1 at ']' means the brackets were empty, as
			// in "BODY.PEEK[]".
			if ( state==2) charsSinceBracket++;
			switch ( inArr[i] ) {
				case '(':
					if (state == 0){
						state = 1;
					} else if ( state == 2) {
						// We are inside the section text, parentheses represent 
						// parameters, rather that an imap command
						state = 3;
					}
					break;
				case ')':
					if ( state == 1 ) {
						// This must be the last character, otherwise the imap command
						// is invalid
						if (i != input.length() -1 ) return false;
						if ( state == 1 ) {
							commandObject.setOption(name.toString());
							LoggingFW.log(Level.DEBUG_INT, this, "Adding " + commandObject.toString());
							options.add(commandObject);
							// This still applies after the add, because the list holds this same
							// object.
							commandObject.setParameter(paramterTokens);
							name = new StringBuffer();
							section = new StringBuffer();
							parameters = new StringBuffer();
							commandObject = new CommandOption();
							paramterTokens = new ArrayList();
						}
					} else if ( state == 3 ) {
						// Closing parameter parentheses encountered in a section text
						// Add the last parameter
						paramterTokens.add(parameters.toString());
						parameters = new StringBuffer();
						state = 2;
					}
					break;
				case ' ':
					if (state==4) {
						// When parsing partial parameters, we can ignore spaces
					}
					else if (state==1) {
						// Save the option
						commandObject.setOption(name.toString());
						commandObject.setParameter(paramterTokens);
						LoggingFW.log(Level.DEBUG_INT, this, "Adding " + commandObject.toString());
						options.add(commandObject);
						// We are done with this option, prepare to parse the next one
						name = new StringBuffer();
						section = new StringBuffer();
						parameters = new StringBuffer();
						commandObject = new CommandOption();
						paramterTokens = new ArrayList();
					} else if ( state == 2) {
						// A space inside the section text ends the section name;
						// parameters may follow
						commandObject.setSection(section.toString());
						// Cleared so that the ']' after a parameter list finds it empty and keeps
						// the section stored here.
						section = new StringBuffer();
					} else if ( state == 3 ) {
						// Append the current parameter to the list
						paramterTokens.add(parameters.toString());
						// Clear the var and prepare for the next parameter
						parameters = new StringBuffer();
					}
					break;
				case '[':
					if ( state == 1 ) {
						// Start of section text
						state = 2;
						// Reset so that the first character inside the brackets counts as 1.
						charsSinceBracket = 0;
					} 
					break;
				
				// '<' starts a partial range from any state. For "<0.393>", the '.' stores start 0
				// and the '>' stores length 393.
				case '<':
					state = 4;
					break;
					
				case '>':
					if ( state == 4 ) {
						// End of partials
						try {
							// A number that cannot be parsed is logged and parsing carries on.
							commandObject.setPartialLength(Integer.parseInt(partialParameters.toString()));
						} catch ( Exception e ) {
							LoggingFW.log(Level.WARN_INT, this, "Could not parse partial parameters. Input = " + input);
						}
						partialParameters = new StringBuffer();
						// Back to state 1 so the following space or ')' ends the option.
						state = 1;
					}
					
					break;
					
				case ']':	
					// Seeing a closing bracket inside a section text means that we
					// are about to end the section text
					
					if ( state == 2) {
						state = 1;
						if ( charsSinceBracket == 1 ) {
							// Empty brackets stay part of the name and no section is set.
							name.append("[]");
						} else {
							// Skipped when empty so a section already stored at the space before a
							// parameter list is not overwritten.
							if (!section.toString().trim().equals(""))
								commandObject.setSection( section.toString());
						}
					}
					break;
					
				case '.':
					// A '.' only acts differently in state 4, where it separates start from
					// length.
					if ( state == 1 ) {
						name.append(inArr[i]);
					} else if (state == 4 ) {
						try {
							commandObject.setPartialStartPos(Integer.parseInt(partialParameters.toString()));
						} catch (Exception e ) {
							LoggingFW.log(Level.WARN_INT, this, "Could not parse partial parameters. Input = " + input + ". Error: " + e.getMessage());
						}
						partialParameters = new StringBuffer();
					} else if ( state == 2 ) {
						section.append(inArr[i]);
					} else if ( state == 3 ) {
						parameters.append(inArr[i]);
					}
					break;
					
				default:
					// Characters arriving in state 0 are dropped.
					if ( state == 1 ) {
						name.append(inArr[i]);
					} else if ( state == 4 ) {
						partialParameters.append(inArr[i]);
					} else if ( state == 2) {
						section.append(inArr[i]);
					} else if ( state == 3 ) {
						parameters.append(inArr[i]);
					}
					break;
			}
		}
		
		return true;
	}
	
	public String print() {
		StringBuffer buff = new StringBuffer();
		
		for (int i = 0; i < options.size(); i++) {
			CommandOption c = (CommandOption)options.get(i);
			buff.append("Option: " + c.getOption() + " Section: " + c.getSection() );
			for ( int j=0; j<c.getParameter().size(); j++) {
				buff.append(((String)c.getParameter().get(j)).toString() + " ");
			}
			if (c.getPartialStartPos() >= 0) buff.append(" Partials: " + c.getPartialStartPos() + " to " + c.getPartialLength());
			buff.append("\n");
		}
		
		return buff.toString();
	}
	
	/*
	 * Does a reverse engineering and returns the result
	 */
	public String reverseEngineering() {
		// Rebuilds the form parse accepts: name, optional [section (params)], optional
		// <start.length>, with single spaces between options. "(BODY[TEXT]<0.393> FLAGS)" rebuilds
		// unchanged.
		StringBuffer buff = new StringBuffer();
		buff.append("(");
		
		for ( int i = 0; i < options.size(); i++) {
			CommandOption c = (CommandOption)options.get(i);
			buff.append(c.getOption());
			// For "BODY.PEEK[]" the brackets are already in the name and the section is empty, so
			// nothing is added here.
			if (c.getSection() != null && c.getSection().length() > 0 ) {
				buff.append("[" + c.getSection());
				if ( c.getParameter().size() != 0 ) {
					buff.append(" (");
					for ( int j = 0; j < c.getParameter().size(); j++ ) {

						if ( j == 0 ) {
							buff.append((String)c.getParameter().get(j));
						} else {
							buff.append(" " + (String)c.getParameter().get(j));
						}
					}
					buff.append(")]");
				}
				else {
					buff.append("]");
				}
			} 
			// Written only when both values are non-negative.
			if (c.getPartialStartPos() >= 0 && c.getPartialLength() >= 0) {
				buff.append("<" + c.getPartialStartPos() + "." + c.getPartialLength() + ">");
			}
			if (i!=options.size()-1) buff.append(" ");
		}
		
		buff.append(")");
		return buff.toString();
	}

	public static void main(String[] args){	
		CommandParser parser = new CommandParser("(UID FLAGS RFC822.SIZE BODY.PEEK[HEADER] INTERNALDATE)");
		for (int i=0; i< parser.getCommandList().size(); i++) {
			CommandOption option = (CommandOption) parser.getCommandList().get(i);
			System.out.println("Option " +  option.getOption());
			System.out.println("Section "+  option.getSection());
			System.out.println("-------------------");
		}
	}
}
