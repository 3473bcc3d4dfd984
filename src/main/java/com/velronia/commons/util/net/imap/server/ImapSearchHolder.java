/*
 * Parses an IMAP-style SEARCH command string into one field per search key and exposes the result
 * through getters and setters. The constructor stores the raw string and runs parseSearch once.
 * parseSearch walks the space-delimited tokens in order, takes a digit-led or colon-bearing token
 * as the sequence set, and matches keywords case-insensitively. A NOT token sets pendingNot, which
 * the next recognized key consumes: flag keys become FLAG_FOUND_WITH_NOT and value keys get
 * NOT_STRING prefixed to their argument. The sequence and UID getters later split the stored range
 * text at a colon into numeric bounds.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TokenHolder;

public class ImapSearchHolder {
	/**
	 * Keys that take no argument hold one of these three values, and every int key field starts at
	 * FLAG_MISSING.
	 */
	public static final int FLAG_MISSING = 0; // Missing from search predicate
	public static final int FLAG_FOUND = 1; // Found in search predicate 
	public static final int FLAG_FOUND_WITH_NOT = 2; // Found with NOT in search predicate
	/**
	 * Prefixed onto a value key's argument when it was negated, so "NOT FROM abc" stores from as
	 * "_NOT_abc"; callers must test for and strip this prefix themselves.
	 */
	public static final String NOT_STRING = "_NOT_";

	
	/**
	 * Raw range text such as "1:*"; it stays null until the parser meets a digit-led or
	 * colon-bearing token, and each later such token replaces it.
	 */
	private String sequenceSet = null;
	/**
	 * Set by a NOT token and cleared by the next recognized key, so it stays true after parsing
	 * only if no recognized key followed the last NOT.
	 */
	private boolean pendingNot = false;

	private int	answered=FLAG_MISSING;
	/**
	 * Value keys keep their argument token as given, or null when the key did not appear.
	 */
	private String	bcc=null;
	private String	before=null;
	private String	body=null;
	private String	cc=null;
	private int	deleted=FLAG_MISSING;
	private int	draft=FLAG_MISSING;
	private int	flagged=FLAG_MISSING;
	private String	from=null;
	/**
	 * Stored as the field name, a colon, then the remaining data, so getHeaderName and
	 * getHeaderValue can split it at the first colon.
	 */
	private String	header=null;
	private String	keyword=null;
	private String	larger=null;
	private int	newMessages=FLAG_MISSING;
	private int	old=FLAG_MISSING;
	private String	on=null;
	/**
	 * Holds both OR operands joined by a colon, so "OR SEEN FLAGGED" gives "SEEN:FLAGGED"; those
	 * operands are not also applied to their own fields.
	 */
	private String	or=null;
	private int	recent=FLAG_MISSING;
	private int	seen=FLAG_MISSING;
	private String	sentBefore=null;
	private String	sentOn=null;
	private String	sentSince=null;
	private String	since=null;
	private String	smaller=null;
	private String	subject=null;
	private String	text=null;
	private String	to=null;
	private String	uid=null;
	private int	unAnswered=FLAG_MISSING;
	private int	unDeleted=FLAG_MISSING;
	private int	unDraft=FLAG_MISSING;
	private int	unFlagged=FLAG_MISSING;
	private String	unKeyword=null;
	private int	unSeen=FLAG_MISSING;
	
	/**
	 * Kept unchanged for callers that need the full command text.
	 */
	private String originalSearchString;
	

	/**
	 * 
	 * Parses the given search string
	 */
	public ImapSearchHolder(String search) {
		// Parsing happens only here; later setter calls change fields without reparsing.
		originalSearchString = search;
		parseSearch(search);
	}


	/**
	 * Main routine
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Here the SEARCH token matches no key and is skipped, 1:* becomes the sequence set, and
		// NOT followed by DELETED leaves deleted as FLAG_FOUND_WITH_NOT with pendingNot cleared.
		ImapSearchHolder ish = new ImapSearchHolder("SEARCH 1:* NOT DELETED");
		ish.debug();
	}


	/**
	 * Prints each key as Found, Found with NOT, Missing or its stored text on standard output,
	 * ending with the numeric sequence bounds; body and before are not printed.
	 */
	public void debug() {
		System.out.println("answered = " + describeFlag(answered));
		System.out.println("bcc = " + describeOrMissing(bcc));
		System.out.println("cc = " + describeOrMissing(cc));
		System.out.println("deleted = " + describeFlag(deleted));
		System.out.println("draft = " + describeFlag(draft));
		System.out.println("flagged = " + describeFlag(flagged));
		System.out.println("NOT = " + pendingNot);  
		System.out.println("from = " + describeOrMissing(from));
		System.out.println("header = " + describeOrMissing(header));
		System.out.println("keyword = " + describeOrMissing(keyword));
		System.out.println("larger = " + describeOrMissing(larger));
		System.out.println("new = " + describeFlag(newMessages));
		System.out.println("old = " + describeFlag(old));
		System.out.println("on = " + describeOrMissing(on));
		System.out.println("or = " + describeOrMissing(or));
		System.out.println("recent = " + describeFlag(recent));
		System.out.println("seen = " + describeFlag(seen));
		System.out.println("sentBefore = " + describeOrMissing(sentBefore));
		System.out.println("sentOn = " + describeOrMissing(sentOn));
		System.out.println("sentSince = " + describeOrMissing(sentSince));
		System.out.println("since = " + describeOrMissing(since));
		System.out.println("smaller = " + describeOrMissing(smaller));
		System.out.println("subject = " + describeOrMissing(subject));
		System.out.println("text = " + describeOrMissing(text));
		System.out.println("to = " + describeOrMissing(to));
		System.out.println("uid = " + describeOrMissing(uid));
		System.out.println("unAnswered = " + describeFlag(unAnswered));
		System.out.println("unDeleted = " + describeFlag(unDeleted));
		System.out.println("unDraft = " + describeFlag(unDraft));
		System.out.println("unFlagged = " + describeFlag(unFlagged));
		System.out.println("unKeyword = " + describeOrMissing(unKeyword));
		System.out.println("unSeen = " + describeFlag(unSeen));
		System.out.println ("Sequence set: " + getStartingSequence() + " to "
			+ getEndingSequence());
		
	}


	public int getAnswered() {
		return answered;
	}

	
	public String getBcc() {
		return bcc;
	}

	
	public String getBefore() {
		return before;
	}

	
	public String getBody() {
		return body;
	}

	
	public String getCc() {
		return cc;
	}

	
	public int getDeleted() {
		return deleted;
	}

	
	public int getDraft() {
		return draft;
	}


	/**
	 * Returns the token after the colon as an int, or Integer.MAX_VALUE for "*". It returns 0 when
	 * no set was parsed, when there are fewer than two tokens, or when parseInt rejects the token.
	 * For "1:*" this gives Integer.MAX_VALUE, and a 0 result cannot tell an absent set from an
	 * unusable one.
	 */
	public int getEndingSequence() {
		if (sequenceSet==null) {
			return 0;
		}
		
		TokenHolder th = new TokenHolder(sequenceSet, ":");
		if (th.getTokenCount() < 2) {
			return 0;
		}

		try {
			String s = th.getTokenAt(1).trim();
			if (s.equals("*")) {
				return Integer.MAX_VALUE;
			} else {
				return Integer.parseInt(th.getTokenAt(1));
			}
		} catch (NumberFormatException e) {
			return 0;
		}
	}


	public int getFlagged() {
		return flagged;
	}

	/**
	 * Any value other than the two found constants prints as Missing, including an out-of-range
	 * value stored through a setter.
	 */
	private static String describeFlag (int iFlag) {
		if (iFlag == FLAG_FOUND) {
			return "Found";
		} else if (iFlag == FLAG_FOUND_WITH_NOT) {
			return "Found with NOT";
		} else {
			return "Missing";
		}
	}

	public String getFrom() {
		return from;
	}

	
	public String getHeader() {
		return header;
	}

	/**
	 * Returns the text before the first colon, or null. After a negated HEADER the name carries
	 * the prefix, for example "_NOT_Subject".
	 */
	public String getHeaderName() {
		if (header==null) {
			return null;
		}
		
		int i = header.indexOf (':');
		if (i >= 0) {
			return header.substring(0, i);
		} else {
			return null;
		}
	}

	/**
	 * Returns everything after the first colon, so any further colons stay in the value; it
	 * returns null when header is null or holds no colon.
	 */
	public String getHeaderValue() {
		if (header==null) {
			return null;
		}
		
		int i = header.indexOf (':');
		if (i >= 0) {
			return header.substring(i+1);
		} else {
			return null;
		}
	}

	public String getKeyword() {
		return keyword;
	}

	public String getLarger() {
		return larger;
	}

	public int getNewMessages() {
		return newMessages;
	}

	public int getOld() {
		return old;
	}

	public String getOn() {
		return on;
	}

	
	public String getOr() {
		return or;
	}

	public String getOriginalSearchString() {
		return originalSearchString;
	}

	public int getRecent() {
		return recent;
	}

	public int getSeen() {
		return seen;
	}

	public String getSentBefore() {
		return sentBefore;
	}

	public String getSentOn() {
		return sentOn;
	}

	public String getSentSince() {
		return sentSince;
	}

	public String getSequenceSet() {
		return sequenceSet;
	}

	public String getSince() {
		return since;
	}

	public String getSmaller() {
		return smaller;
	}

	/**
	 * Follows the same rules as getEndingSequence but uses the token before the colon, so "*:5"
	 * yields Integer.MAX_VALUE as the start.
	 */
	public int getStartingSequence() {
		if (sequenceSet==null) {
			return 0;
		}
		
		TokenHolder th = new TokenHolder(sequenceSet, ":");
		if (th.getTokenCount() < 2) {
			return 0;
		}

		try {
			String s = th.getTokenAt(0).trim();
			if (s.equals("*")) {
				return Integer.MAX_VALUE;
			} else {
				return Integer.parseInt(th.getTokenAt(0));
			}
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	
	/**
	 * Lets debug print null value keys as Missing.
	 */
	private static String describeOrMissing(String sPredicate) {
		if (sPredicate == null) {
			return "Missing";
		} else {
			return sPredicate;
		}
	}


	public String getSubject() {
		return subject;
	}

	
	public String getText() {
		return text;
	}

	
	public String getTo() {
		return to;
	}

	
	public String getUid() {
		return uid;
	}

	
	/**
	 * Splits and parses the stored UID text like the sequence set, and an empty uid also returns
	 * 0. A negated UID stored as "_NOT_1:5" still yields 5 here, while getUidStart cannot parse
	 * "_NOT_1" and returns 0.
	 */
	public int getUidEnd() {
		if (uid==null || uid.length()==0) {
			return 0;
		}
		
		TokenHolder th = new TokenHolder(uid, ":");
		if (th.getTokenCount() < 2) {
			return 0;
		}

		try {
			String s = th.getTokenAt(1).trim();
			if (s.equals("*")) {
				return Integer.MAX_VALUE;
			} else {
				return Integer.parseInt(th.getTokenAt(1));
			}
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	
	/**
	 * Uses the token before the colon, with the same fallbacks to 0 and the same "*" mapping as
	 * getUidEnd.
	 */
	public int getUidStart() {
		if (uid==null || uid.length()==0) {
			return 0;
		}
		
		TokenHolder th = new TokenHolder(uid, ":");
		if (th.getTokenCount() < 2) {
			return 0;
		}

		try {
			String s = th.getTokenAt(0).trim();
			if (s.equals("*")) {
				return Integer.MAX_VALUE;
			} else {
				return Integer.parseInt(th.getTokenAt(0));
			}
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	
	public int getUnAnswered() {
		return unAnswered;
	}

	
	public int getUnDeleted() {
		return unDeleted;
	}

	
	public int getUnDraft() {
		return unDraft;
	}

	
	public int getUnFlagged() {
		return unFlagged;
	}

	
	public String getUnKeyword() {
		return unKeyword;
	}

	
	public int getUnSeen() {
		return unSeen;
	}


	/**
	 * Reports pendingNot, which after parsing is true only when a NOT had no recognized key after
	 * it.
	 */
	public boolean isFoundA_NOT_predicate() {
		return pendingNot;
	}


	/**
	 * Walks the tokens once, left to right. Each branch that takes an argument reads the next
	 * token and advances i past it, so that argument is never parsed as a key or as the sequence
	 * set.
	 */
	private void parseSearch(String sSearch) {
		TokenHolder th = new TokenHolder(sSearch, " ");
		for (int i=0; i < th.getTokenCount(); i++) {
			String sToken = th.getTokenAt(i);

			// A token that contains a colon after its first character or
			// starts with a digit is taken as the sequence set.
			if (sToken.indexOf(':') > 0 || Character.isDigit(sToken.charAt(0))) {
				setSequenceSet (sToken);
				continue;
			}
			
			
			// NOT only arms pendingNot and has no continue, so the loop simply moves to the next
			// token.
			if (sToken.equalsIgnoreCase("NOT")) {
				pendingNot = true;
			} else if (sToken.equalsIgnoreCase("ANSWERED")) {
				if (pendingNot) {
					answered = ImapSearchHolder.FLAG_FOUND_WITH_NOT;
					pendingNot = false;
				} else {
					answered = ImapSearchHolder.FLAG_FOUND;
				}
				continue;
			} else if (sToken.equalsIgnoreCase("BCC")) {
				if (pendingNot) {
					bcc = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					bcc = th.getTokenAt(i+1);
				}
				// Every single-argument value key follows this pattern: prefix on NOT, store the
				// next token, then skip it.
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("BEFORE")) {
				if (pendingNot) {
					before = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					before = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("BODY")) {
				if (pendingNot) {
					body = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					body = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("CC")) {
				if (pendingNot) {
					cc = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					cc = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("DELETED")) {
				if (pendingNot) {
					deleted = ImapSearchHolder.FLAG_FOUND_WITH_NOT;
					pendingNot = false;
				} else {
					deleted = ImapSearchHolder.FLAG_FOUND;
				}
				continue;
			} else if (sToken.equalsIgnoreCase("DRAFT")) {
				if (pendingNot) {
					draft = ImapSearchHolder.FLAG_FOUND_WITH_NOT;
					pendingNot = false;
				} else {
					draft = ImapSearchHolder.FLAG_FOUND;
				}
				continue;
			} else if (sToken.equalsIgnoreCase("FLAGGED")) {
				if (pendingNot) {
					flagged = ImapSearchHolder.FLAG_FOUND_WITH_NOT;
					pendingNot = false;
				} else {
					flagged = ImapSearchHolder.FLAG_FOUND;
				}
				continue;
			} else if (sToken.equalsIgnoreCase("FROM")) {
				if (pendingNot) {
					from = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					from = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("HEADER")) {
				// HEADER consumes the rest of the search string
				if (pendingNot) {
					// HEADER joins the field name with the remaining data and then breaks out of
					// the loop, so any words after it become part of its value instead of being
					// parsed as keys.
					header = NOT_STRING + th.getTokenAt(i+1) + ":"
							+ th.getRemainingDataAfter(i+1);
					pendingNot = false;
					break;
				} else {
					header = th.getTokenAt(i+1) + ":"
							+ th.getRemainingDataAfter(i+1);
					break;
				}
			} else if (sToken.equalsIgnoreCase("KEYWORD")) {
				if (pendingNot) {
					keyword = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					keyword = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("LARGER")) {
				if (pendingNot) {
					larger = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					larger = th.getTokenAt(i+1);
				}
				// Skipping the argument matters for numeric ones: without it, the 1000 in "LARGER
				// 1000" starts with a digit and would overwrite the sequence set.
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("NEW")) {
				if (pendingNot) {
					newMessages = ImapSearchHolder.FLAG_FOUND_WITH_NOT;
					pendingNot = false;
				} else {
					newMessages = ImapSearchHolder.FLAG_FOUND;
				}
				continue;
			} else if (sToken.equalsIgnoreCase("OLD")) {
				if (pendingNot) {
					old = ImapSearchHolder.FLAG_FOUND_WITH_NOT;
					pendingNot = false;
				} else {
					old = ImapSearchHolder.FLAG_FOUND;
				}
				continue;
			} else if (sToken.equalsIgnoreCase("ON")) {
				if (pendingNot) {
					on = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					on = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("OR")) {
				if (pendingNot) {
					// OR takes exactly the next two tokens as its operands, and both are skipped
					// by the two increments below.
					or = NOT_STRING + th.getTokenAt(i+1) + ":"
							+ th.getTokenAt(i+2);
					pendingNot = false;
				} else {
					or = th.getTokenAt(i+1) + ":"
							+ th.getTokenAt(i+2);
				}
				i++;
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("RECENT")) {
				if (pendingNot) {
					recent = ImapSearchHolder.FLAG_FOUND_WITH_NOT;
					pendingNot = false;
				} else {
					recent = ImapSearchHolder.FLAG_FOUND;
				}
				continue;
			} else if (sToken.equalsIgnoreCase("SEEN")) {
				if (pendingNot) {
					seen = ImapSearchHolder.FLAG_FOUND_WITH_NOT;
					pendingNot = false;
				} else {
					seen = ImapSearchHolder.FLAG_FOUND;
				}
				continue;
			} else if (sToken.equalsIgnoreCase("SENTBEFORE")) {
				if (pendingNot) {
					sentBefore = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					sentBefore = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("SENTON")) {
				if (pendingNot) {
					sentOn = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					sentOn = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("SENTSINCE")) {
				if (pendingNot) {
					sentSince = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					sentSince = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("SINCE")) {
				if (pendingNot) {
					since = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					since = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("SMALLER")) {
				if (pendingNot) {
					smaller = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					smaller = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("SUBJECT")) {
				if (pendingNot) {
					subject = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					subject = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("TEXT")) {
				if (pendingNot) {
					text = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					text = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("TO")) {
				if (pendingNot) {
					to = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					to = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("UID")) {
				if (pendingNot) {
					// The UID argument is kept as range text for getUidStart and getUidEnd to
					// split; a negated one keeps the _NOT_ prefix inside that text.
					uid = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					uid = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("UNANSWERED")) {
				if (pendingNot) {
					unAnswered = ImapSearchHolder.FLAG_FOUND_WITH_NOT;
					pendingNot = false;
				} else {
					unAnswered = ImapSearchHolder.FLAG_FOUND;
				}
				continue;
			} else if (sToken.equalsIgnoreCase("UNDELETED")) {
				if (pendingNot) {
					unDeleted = ImapSearchHolder.FLAG_FOUND_WITH_NOT;
					pendingNot = false;
				} else {
					unDeleted = ImapSearchHolder.FLAG_FOUND;
				}
				continue;
			} else if (sToken.equalsIgnoreCase("UNDRAFT")) {
				if (pendingNot) {
					unDraft = ImapSearchHolder.FLAG_FOUND_WITH_NOT;
					pendingNot = false;
				} else {
					unDraft = ImapSearchHolder.FLAG_FOUND;
				}
				continue;
			} else if (sToken.equalsIgnoreCase("UNFLAGGED")) {
				if (pendingNot) {
					unFlagged = ImapSearchHolder.FLAG_FOUND_WITH_NOT;
					pendingNot = false;
				} else {
					unFlagged = ImapSearchHolder.FLAG_FOUND;
				}
				continue;
			} else if (sToken.equalsIgnoreCase("UNKEYWORD")) {
				if (pendingNot) {
					unKeyword = NOT_STRING + th.getTokenAt(i+1);
					pendingNot = false;
				} else {
					unKeyword = th.getTokenAt(i+1);
				}
				i++;
				continue;
			} else if (sToken.equalsIgnoreCase("UNSEEN")) {
				if (pendingNot) {
					unSeen = ImapSearchHolder.FLAG_FOUND_WITH_NOT;
					pendingNot = false;
				} else {
					unSeen = ImapSearchHolder.FLAG_FOUND;
				}
			}
		}
	}

	
	/**
	 * Setters store the value as given, without checking it against the FLAG constants or the
	 * _NOT_ prefix convention.
	 */
	public void setAnswered(int answered) {
		this.answered = answered;
	}

	
	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	
	public void setBefore(String before) {
		this.before = before;
	}

	
	public void setBody(String body) {
		this.body = body;
	}


	public void setCc(String cc) {
		this.cc = cc;
	}

	
	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	
	public void setDraft(int draft) {
		this.draft = draft;
	}

	
	public void setFlagged(int flagged) {
		this.flagged = flagged;
	}

	
	/**
	 * Changes only what isFoundA_NOT_predicate reports, because parsing already finished in the
	 * constructor.
	 */
	public void setFoundA_NOT_predicate(boolean pendingNot) {
		this.pendingNot = pendingNot;
	}

	
	public void setFrom(String from) {
		this.from = from;
	}

	
	/**
	 * getHeaderName and getHeaderValue expect this text as name, colon, value and return null when
	 * there is no colon.
	 */
	public void setHeader(String header) {
		this.header = header;
	}

	
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	
	public void setLarger(String larger) {
		this.larger = larger;
	}

	
	public void setNewMessages(int newMessages) {
		this.newMessages = newMessages;
	}

	
	public void setOld(int old) {
		this.old = old;
	}

	
	public void setOn(String on) {
		this.on = on;
	}

	
	/**
	 * Expected in the same first:second form that parseSearch builds.
	 */
	public void setOr(String or) {
		this.or = or;
	}

	
	public void setRecent(int recent) {
		this.recent = recent;
	}

	
	public void setSeen(int seen) {
		this.seen = seen;
	}

	
	public void setSentBefore(String sentBefore) {
		this.sentBefore = sentBefore;
	}

	
	public void setSentOn(String sentOn) {
		this.sentOn = sentOn;
	}

	
	public void setSentSince(String sentSince) {
		this.sentSince = sentSince;
	}

	
	/**
	 * getStartingSequence and getEndingSequence read this text as colon-separated tokens, so a
	 * value with fewer than two of them yields 0 for both bounds.
	 */
	public void setSequenceSet(String sequenceSet) {
		this.sequenceSet = sequenceSet;
	}

	
	public void setSince(String since) {
		this.since = since;
	}

	
	public void setSmaller(String smaller) {
		this.smaller = smaller;
	}

	
	public void setSubject(String subject) {
		this.subject = subject;
	}

	
	public void setText(String text) {
		this.text = text;
	}

	
	public void setTo(String to) {
		this.to = to;
	}

	
	/**
	 * getUidStart and getUidEnd parse this as start:end, with "*" mapped to Integer.MAX_VALUE.
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	
	public void setUnAnswered(int unAnswered) {
		this.unAnswered = unAnswered;
	}

	
	public void setUnDeleted(int unDeleted) {
		this.unDeleted = unDeleted;
	}

	
	public void setUnDraft(int unDraft) {
		this.unDraft = unDraft;
	}

	
	public void setUnFlagged(int unFlagged) {
		this.unFlagged = unFlagged;
	}

	
	public void setUnKeyword(String unKeyword) {
		this.unKeyword = unKeyword;
	}

	
	public void setUnSeen(int unSeen) {
		this.unSeen = unSeen;
	}
}
