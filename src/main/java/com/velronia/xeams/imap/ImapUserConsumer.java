package com.velronia.xeams.imap;

import com.velronia.commons.fileutils.DiskBackedArray;
import com.velronia.commons.util.InvalidPasswordMonitor;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.imap.server.ImapFolderHolder;
import com.velronia.commons.util.net.imap.server.ImapMessageHolder;
import com.velronia.commons.util.net.imap.server.ImapSearchHolder;
import com.velronia.commons.util.net.imap.server.ImapServerConsumer;
import com.velronia.commons.util.net.imap.server.ImapServerUtilityMethods;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserEmailHolder;
import com.velronia.xeams.users.UserFolders;
import com.velronia.xeams.users.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

/**
 * Serves the requests of the IMAP server for the folders and messages of the logged-in user.
 */

public final class ImapUserConsumer implements ImapServerConsumer {

	private User user;
	private String folderName;
	private DiskBackedArray messageSequence = null;

	/**
	 * Append an incoming data 
	 * 
	 * @param folder
	 * @param data
	 * @param flags
	 */
	public final void appendData(String folder, String data, List flags) {

		// The path is normalized before the login check, so it runs even when no user is logged
		// in.
		folder = UserFolders.fixFolderPath(folder);
		if (user==null) return;

		RulesProfile rf = REProfileManager.getInstance().getProfile (user.getProfileId());
		
		// The fixed numeric argument and the note naming the user's address are passed as they
		// stand; the returned file name is what gets stored in the folder.
		String fileName = rf.saveEmailFileForUser(data.getBytes(), -5000, "Saved by the user (" +user.getEmail()+ ")");
		// The target folder is created if it is missing, so appending to a new name works without
		// a prior CREATE.
		user.getFolders().ensureCustomFolderExists(folder);
		String emailFolder = user.getFolders().getRepositoryPathForThisUser() + folder;
		user.getFolders().saveEmail(fileName, 1, emailFolder, flags);
	}

	/**
	 * Applicable to implementation of the IMAP server. This method should return null if the folder was successfully created. Otherwise, return
	 * appropriate message indicating the reason in case the request was unsuccessful. 
	 * @param folder
	 */
	public final String createNewFolder(String folder) {

		folder = UserFolders.fixFolderPath(folder);
		if (user==null) return "User not logged in";
		// Default folders always exist, so creating one is refused with a message rather than a
		// null success.
		if (UserFolders.isDefaultFolder(folder)) return "Folder already exists";
		user.getFolders().ensureCustomFolderExists(folder);
		return null;
	}

	/**
	 * Applicable to implementation of the IMAP server. This method should return null if the folder was successfully deleted. Otherwise, return
	 * appropriate message indicating the reason in case the request was unsuccessful. 
	 *
	 * @param folder
	 */
	public final String deleteFolder(String folder) {

		folder = UserFolders.fixFolderPath(folder);
		if (user==null) return "User not logged in";
		return user.getFolders().deleteCustomFolder(folder);
	}

	/**
	 * This method is called by the IMAP server implementation to support display of the error message.
	 * 
	 * @param msg
	 */
	public final void displayError(String msg) {
		LoggingFW.log(Level.ERROR_INT, this, msg, new Throwable());
	}

	/**
	 * This method is used to display only applicable folder names. 
	 * @param referenceName
	 * @param mailboxPattern
	 * @return
	 */
	public final List getAvailableFolderList(String referenceName, String mailboxPattern) {

		referenceName = UserFolders.fixFolderPath(referenceName);
		if (user==null) return new ArrayList(1);

		// Pattern modes: 2 for an empty pattern, which lists all; 0 for a trailing '%'; 1 for a
		// trailing '*'; -1 for an exact, case-insensitive name.
		int decision = -1;
		if (mailboxPattern == null) mailboxPattern = "";

		String base = "";
		if (mailboxPattern.length() == 0)
			decision = 2;   // blank
		else if (mailboxPattern.endsWith("%")) {    // the whole thing up to % is verified
			decision = 0;
			if (mailboxPattern.length() > 1)
				base = mailboxPattern.substring(0, mailboxPattern.length()-1);
		} else if (mailboxPattern.endsWith("*")) {
			decision = 1;
			if (mailboxPattern.length() > 1)
				base = mailboxPattern.substring(0, mailboxPattern.length()-1);
		}

		int last;
		List list = user.getFolders().listAllMailBoxes();
		List toBeReturned = new ArrayList(list.size());
		for (int j=0; j<list.size(); j++) {
			String mailbox = (String) list.get(j);

			if (decision == 2)												toBeReturned.add (new ImapFolderHolder(mailbox, ImapFolderHolder.NONE));
			else if (decision == -1 && mailbox.equalsIgnoreCase(mailboxPattern))	toBeReturned.add (new ImapFolderHolder(mailboxPattern, ImapFolderHolder.NONE));
			else if (decision == 1) {
				if (base.length() == 0)										toBeReturned.add (new ImapFolderHolder(mailbox, ImapFolderHolder.NONE));
				else if (mailbox.toLowerCase().startsWith(base.toLowerCase()))	toBeReturned.add (new ImapFolderHolder(mailbox, ImapFolderHolder.NONE));
			} else if (decision == 0) {
				if (base.length() == 0) {
					last = mailbox.indexOf('/');
					// A bare '%' keeps only top-level names, those with no '/'.
					if (last == -1)                                         toBeReturned.add (new ImapFolderHolder(mailbox, ImapFolderHolder.NONE)); 
				} else if (mailbox.equalsIgnoreCase(base)) 					toBeReturned.add (new ImapFolderHolder(mailbox, ImapFolderHolder.NONE));
				else if (mailbox.toLowerCase().startsWith(base.toLowerCase())) {
					// Any name that starts with base but is not equal to it is at least one
					// character longer, so this cut cannot run past its end. For "Work/%",
					// "Work/A/B" leaves "A/B" and is dropped.
					String diff = mailbox.substring(base.length());
					if (diff.indexOf("/") == -1) 							toBeReturned.add (new ImapFolderHolder(mailbox, ImapFolderHolder.NONE));
				}
			}
		}
		return toBeReturned;
	}

	/**
	 * Return available information about a particular folder.
	 */
	public final long getFolderStatus(String folder, String item) {

		// A null or unknown item yields 0.
		if (item == null) return 0;
		folder = UserFolders.fixFolderPath(folder);

		if (user==null) return 0;
		if (item.equalsIgnoreCase("UIDNEXT")) 				return user.getFolders().getFolderStatusCount(folder, "NextUID");
		if (item.equalsIgnoreCase("MESSAGES"))			 	return user.getFolders().getFolderStatusCount(folder, "Total");
		if (item.equalsIgnoreCase("UNSEEN"))			 	return user.getFolders().getFolderStatusCount(folder, "Unseen");
		if (item.equalsIgnoreCase("RECENT")) 				return user.getFolders().getFolderStatusCount(folder, "Recent");
		if (item.equalsIgnoreCase("UIDVALIDITY")) 			return user.getFolders().getFolderStatusCount(folder, "UidNextValidity");

		return 0;
	}

	/**
	 * Return the subscribed folders; same as the available folder list
	 */
	public final List getSubscribedFolderList(String referenceName, String mailboxPattern) {
		referenceName = UserFolders.fixFolderPath(referenceName);
		// Subscriptions are not stored, so the subscribed list always matches the available list.
		return getAvailableFolderList(referenceName, mailboxPattern);
	}

	/**
	 * What are the supported flags
	 */
	public final String[] getSupportedFlags() {
		return new String[]{"Answered", "Flagged", "Deleted", 
				"Seen", "Draft"};
	}

	/**
	 * Support for authentication etc
	 */
	public final String handleAuthentication() {
		return "This authentication scheme is NOT supported.";
	}

	public final void handleCHECK() {
	}

	public final void handleCLOSE() {
		// Expunge runs before the sequence is dropped, because it needs the current sequence.
		handleEXPUNGE();
		if (messageSequence != null) messageSequence.close();
		messageSequence = null;
		folderName = null;
	}

	public final int handleCOPY(String destination, long from, long to, boolean uidSet) {
		destination = UserFolders.fixFolderPath(destination);

		List holderList;
		// With UIDs, the range is matched by UID; otherwise it is matched by position through the
		// sequence from the last SELECT.
		if (uidSet)	holderList = user.getFolders().getEmailHolderFromRepository(folderName, (int) from, (int) to);
		else 		holderList = user.getFolders().getEmailHolderFromRepository(folderName, (int) from, (int) to, messageSequence);

		for (int i=0; i< holderList.size(); i++) {
			UserEmailHolder ueh = (UserEmailHolder) holderList.get(i);
			// Any destination starting with "inbox", including subfolders, counts as the inbox.
			boolean foundInboxInDestination = destination.toLowerCase().startsWith("inbox");
			boolean foundPossibleJunk = folderName.equalsIgnoreCase("PossibleJunk");
			boolean foundJunk = folderName.equalsIgnoreCase("Junk");
			boolean copyTheMessage = false;
			boolean notifyBayesianEngine = false;
			boolean messageWasMovedIntoInbox = false;

			// Branch order matters. A move from Junk or PossibleJunk into the inbox is marked
			// good, a move into Junk is marked spam, and inbox-to-inbox is a plain copy. A move
			// out of Junk or PossibleJunk to any other folder copies nothing.
			if ((foundPossibleJunk || foundJunk) && foundInboxInDestination){
				messageWasMovedIntoInbox = true;
				notifyBayesianEngine = true;
				copyTheMessage = true;
			} else if (folderName.equalsIgnoreCase("PossibleJunk") && destination.equalsIgnoreCase("Junk")) {
				notifyBayesianEngine = true;
				copyTheMessage = true;
			} else if (folderName.toLowerCase().startsWith("inbox") && destination.equalsIgnoreCase("Junk")) {
				notifyBayesianEngine = true;
				copyTheMessage = true;
			} else if (folderName.toLowerCase().startsWith("inbox") && destination.toLowerCase().startsWith("inbox")) {
				copyTheMessage = true;
			} else if (!folderName.equalsIgnoreCase("Junk") && !folderName.equalsIgnoreCase("PossibleJunk")) {
				copyTheMessage = true;
			}
			
			if (copyTheMessage) {
				LoggingFW.log(Level.INFO_INT, this,  "Moving an email from " + folderName + " to " + destination );
				String emailFolder = user.getFolders().getRepositoryPathForThisUser() + destination;
				// The stored name has ".eml" appended, and the type and flags of the source are
				// kept.
				user.getFolders().saveEmail (ueh.getFileName()+".eml", ueh.getMessageType(), emailFolder, ueh.getMessageFlagsAsStringList());
			}
			if (notifyBayesianEngine) {
				LoggingFW.log(Level.INFO_INT, this,  "Marking message from " + folderName + " to " + destination + " as "+ (messageWasMovedIntoInbox?"good":"spam") );
				user.getFolders().markMessageAsGoodOrJunk(ueh, folderName, destination, messageWasMovedIntoInbox);
			}
		}
		return 0;
	}

	public final List handleEXPUNGE() {
		return user.getFolders().expungMessages(folderName, messageSequence);
	}

	public final List handleFETCH(long from, long to, boolean uidSet) {
		LoggingFW.log(Level.DEBUG_INT, this,  "Fetch request: start = " + from + 
				", end = " + to + ", withUID = " + uidSet);
		List v = new ArrayList(5000);
		if (user==null || folderName == null || folderName.trim().length() == 0) return v;

		List holderList;
		if (uidSet)	holderList = user.getFolders().getEmailHolderFromRepository(folderName, (int) from, (int) to);
		else 		holderList = user.getFolders().getEmailHolderFromRepository(folderName, (int) from, (int) to, messageSequence);

		if (holderList==null) LoggingFW.log(Level.ERROR_INT, this,  "Email holders is null.", new Throwable());
		LoggingFW.log(Level.DEBUG_INT, this,  "Total email holders: " + holderList.size() );
		for (int i=0; i< holderList.size(); i++) {

			UserEmailHolder ueh = (UserEmailHolder) holderList.get(i);
			String properFolder = RulesProfile.getFolderName(ueh.getMessageType(), ueh.getDateString());
			String fileName = properFolder + TGlob.FILE_SEP + ueh.getEmailFileName();
			File file = new File(fileName);

			// A holder whose file is gone has its entry removed and is left out of the result.
			if (!file.exists()) {
				user.getFolders().deleteEmails(folderName, ueh.getUid(), ueh.getUid());
				continue;
			}

			int UID = ueh.getUid();
			long messageIndex;
			if (uidSet) {
				// A missing UID gives -1, so the index becomes 0 here.
				messageIndex = messageSequence.getIndexOfData(UID) + 1;  // +1 here = IMAP is 1 offset based
				if (messageIndex == 0) {                                      // we couldn't find UID within messageSequenceArray
					messageSequence.add(UID);                                   // add it 
					// An unknown UID is added to the sequence, and its position is the new size.
					// With 7 entries, it becomes message 8.
					messageIndex = messageSequence.size();
				}
			} else messageIndex = from + i; 

			if (messageIndex > 0) {
				ImapMessageHolder imh = new ImapMessageHolder();
				imh.setMessageIndex(messageIndex);
				imh.setMessageFileName(file.getAbsolutePath().getBytes());
				imh.setUid(UID);
				imh.setFlag(ueh.getMessageFlagsAsStringList());
				v.add(imh);
				LoggingFW.log(Level.DEBUG_INT, this,  "Adding " + new String(file.getAbsolutePath().getBytes()));

			} else 
				LoggingFW.log(Level.ERROR_INT, this,  "Unable to find a UID in " +
						"messageSequenceArray. Details: \r\n" + ueh.toString() +
						"\r\nCurrent folder = " + folderName + "\r\nWithUID = " + uidSet + "\r\nStarting = " + from + ", Ending = " + to);

		}
		LoggingFW.log(Level.DEBUG_INT, this,  "Returning " + v.size() + " emails for the given fetch.");
		return v;
	}

	/**
	 * Search for pattern and return array of message numbers
	 */
	public final long[] handleSEARCH(String charset, ImapSearchHolder	ish,	boolean uidSet) {
		if (user==null || folderName == null || folderName.trim().length() == 0) return new long[0];

		int from = ish.getStartingSequence();
		int to = ish.getEndingSequence();
		// A start of 0 means from the first message, and an end of 0 means no upper bound.
		if(from==0){
			from = 1;
		}
		if(to==0){
			to =  Integer.MAX_VALUE;
		}

		List holderList;
		// A positive UID start selects by UID; otherwise the sequence range applies.
		if (ish.getUidStart() > 0)	holderList = user.getFolders().getEmailHolderFromRepository(folderName, ish.getUidStart(), ish.getUidEnd());
		else holderList = user.getFolders().getEmailHolderFromRepository(folderName, from, to , messageSequence);

		if (holderList==null) LoggingFW.log(Level.ERROR_INT, this,  "Email holders is null.", new Throwable());
		List v = new ArrayList();
		for (int i=0; i< holderList.size(); i++) {

			UserEmailHolder ueh = (UserEmailHolder) holderList.get(i);
			String properFolder = RulesProfile.getFolderName(ueh.getMessageType(), ueh.getDateString());
			String fileName = properFolder + TGlob.FILE_SEP + ueh.getEmailFileName();
			File file = new File(fileName);

			if (!file.exists()) continue;
			// Skipped missing files still advance i, so numbering stays tied to holder position.
			// A UID range is numbered by each message's place in the sequence.
			int messageIndex = (!uidSet && ish.getUidStart() > 0) ? messageSequence.getIndexOfData(ueh.getUid()) + 1 : from + i;
			if (messageIndex > 0) {

				boolean addIt = true;
				int messageFlags = ueh.getMessageFlags();
				// search value 2 = flag must be absent, 1 = flag must be present
				if ((ish.getDeleted() == ImapSearchHolder.FLAG_FOUND_WITH_NOT) && ((messageFlags & UserEmailHolder.DELETED)==UserEmailHolder.DELETED)) addIt = false;
				if ((ish.getDeleted() == ImapSearchHolder.FLAG_FOUND) && ((messageFlags & UserEmailHolder.DELETED)!=UserEmailHolder.DELETED)) addIt = false;

				if ((ish.getSeen() == ImapSearchHolder.FLAG_FOUND_WITH_NOT) && ((messageFlags & UserEmailHolder.SEEN)==UserEmailHolder.SEEN)) addIt = false;
				if ((ish.getSeen() == ImapSearchHolder.FLAG_FOUND) && ((messageFlags & UserEmailHolder.SEEN)!=UserEmailHolder.SEEN)) addIt = false;

				if ((ish.getAnswered() == ImapSearchHolder.FLAG_FOUND_WITH_NOT) && ((messageFlags & UserEmailHolder.ANSWERED)==UserEmailHolder.ANSWERED)) addIt = false;
				if ((ish.getAnswered() == ImapSearchHolder.FLAG_FOUND) && ((messageFlags & UserEmailHolder.ANSWERED)!=UserEmailHolder.ANSWERED)) addIt = false;

				if ((ish.getFlagged() == ImapSearchHolder.FLAG_FOUND_WITH_NOT) && ((messageFlags & UserEmailHolder.FLAGGED)==UserEmailHolder.FLAGGED)) addIt = false;
				if ((ish.getFlagged() == ImapSearchHolder.FLAG_FOUND) && ((messageFlags & UserEmailHolder.FLAGGED)!=UserEmailHolder.FLAGGED)) addIt = false;

				if ((ish.getDraft() == ImapSearchHolder.FLAG_FOUND_WITH_NOT) && ((messageFlags & UserEmailHolder.DRAFT)==UserEmailHolder.DRAFT)) addIt = false;
				if ((ish.getDraft() == ImapSearchHolder.FLAG_FOUND) && ((messageFlags & UserEmailHolder.DRAFT)!=UserEmailHolder.DRAFT)) addIt = false;

				if (ish.getHeaderName() != null) {
					InternetHeaders ih = readHeaders(file);
					String headerValue = ih == null ? null : ih.getHeader(ish.getHeaderName(), ",");
					// The match is exact and case-sensitive, against all values of the header
					// joined with ",". An unreadable file never matches.
					if (headerValue == null || !headerValue.equals(ish.getHeaderValue())) addIt=false;
				}

				if (ish.getSubject() != null) {
					// SUBJECT matches part of the decoded subject, ignoring case; with NOT, the other
					// messages match
					String wanted = ish.getSubject();
					boolean not = wanted.startsWith(ImapSearchHolder.NOT_STRING);
					if (not) wanted = wanted.substring(ImapSearchHolder.NOT_STRING.length());
					wanted = ImapServerUtilityMethods.getInstance().removeQuotes(wanted).toLowerCase();
					InternetHeaders ih = readHeaders(file);
					String subject = ih == null ? null : ih.getHeader("Subject", " ");
					if ((subject != null && decodeText(subject).toLowerCase().indexOf(wanted) >= 0) == not) addIt = false;
				}



				if (addIt) {
					// A UID search returns UIDs; otherwise it returns sequence numbers.
					if (uidSet) v.add(new Long(ueh.getUid())); else v.add(new Long(messageIndex));
				}
			} else {
				LoggingFW.log(Level.ERROR_INT, this,  "Unable to find a UID in " +
						"messageSequenceArray. Details: \r\n" + ueh.toString() + 
						"\r\nCurrent folder = " + folderName + "\r\nWithUID = " + uidSet +"\r\nStarting = " + from + ", Ending = " + to);
			}
		}
		long[] numbers = new long[v.size()];
		for (int i=0; i<v.size(); i++) {
			numbers[i] = ((Long) v.get(i)).longValue();
		}
		return numbers;
	}

	private static String decodeText(String text) {
		try {
			return MimeUtility.decodeText(MimeUtility.unfold(text));
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * Only the header block is parsed. Any read or parse failure gives null.
	 */
	private static InternetHeaders readHeaders(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream (file);
			return new InternetHeaders(fis);  // get the headers
		} catch (Exception e) {
			return null;
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) { }
			}
		}
	}


	/**
	 * Select a particular folder and return the number of messages in the folder. If the 
	 *  folder does not exist then return -1 
	 */
	public final long handleSELECT(String newFolder) {

		newFolder = UserFolders.fixFolderPath(newFolder);
		// The folder becomes current and the old sequence is closed before validity is checked;
		// an invalid folder leaves none selected.
		this.folderName = newFolder;
		if (messageSequence != null) {
			messageSequence.close();
			messageSequence = null;
		}

		if (!user.getFolders().isValidMailBox(newFolder)) {
			this.folderName = null;
			return -1;
		}

		user.getFolders().ensureCustomFolderExists(newFolder);
		// The sequence maps 1-based message numbers to UIDs for all later non-UID commands.
		messageSequence = user.getFolders().getMessageSequenceArray(newFolder);
		return messageSequence.size();
	}

	/**
	 * Update the flags of the given messages
	 */
	public final List handleSTORE(long from, long to, boolean replace, List flags, boolean uidSet, boolean writeToFile) {
		List list = new ArrayList(500);
		if (user==null || folderName == null || folderName.trim().length() == 0) return list;

		if (messageSequence == null || messageSequence.size() == 0) return list;

		List holderList;
		if (uidSet)	holderList = user.getFolders().getEmailHolderFromRepository(folderName, (int) from, (int) to);
		else 		holderList = user.getFolders().getEmailHolderFromRepository(folderName, (int) from, (int) to, messageSequence);

		// update 
		int changed = 0;
		for (int i=0; i< holderList.size(); i++) {
			UserEmailHolder ueh = (UserEmailHolder) holderList.get(i);
			// replace means the flags are turned on; only holders whose Seen flag flips count
			if (((ueh.getMessageFlags() & UserEmailHolder.SEEN) != UserEmailHolder.SEEN) == replace) changed++;
			ueh.setMessageFlags(flags, replace);
		}
		boolean hasSeenFlag = false;
		for (int i=0; i<flags.size(); i++) {
			if (((String) flags.get (i)).equalsIgnoreCase("seen")) hasSeenFlag=true;
		}
		// When Seen is among the flags, the folder's Unseen count moves by the number of holders
		// whose Seen flag changed: down when flags are turned on, up when they are turned off.
		if (hasSeenFlag) {
			int size = changed;
			if (replace) {
				user.getFolders().updateHeaderCount(folderName, -size, "Unseen", true);
			} else {
				user.getFolders().updateHeaderCount(folderName, size, "Unseen", true);
			}
		}
		// The changes are written back in one call after every holder is updated in memory.
		user.getFolders().updateEmailFlags(folderName, holderList);

		if (writeToFile) {
			long messageIndex;
			// This walks every number in the range, not only the messages found. With UIDs,
			// numbers absent from the sequence are skipped.
			for (long i = from; i <= to; i++) {
				ImapMessageHolder imh = new ImapMessageHolder();
				if (!uidSet) messageIndex = i; else messageIndex = messageSequence.getIndexOfData ((int) i) + 1;  // +1 = IMAP is 1 offset based
				if (messageIndex > 0) {
					imh.setMessageIndex(messageIndex);
					imh.setUid(i);
					imh.setFlag(flags);
					list.add(imh);
				}
			}
		}
		return list;
	}

	/** 
	 * Is append supported for the given folder
	 */
	public final boolean isAppendSupportedForTheGivenFolder(String folder) {
		return true;
	}

	public final boolean login(String userId, String password, String addressOfTheClient) {
		// A blocked client is turned away before the user is looked up, so no password is checked.
		if (InvalidPasswordMonitor.getInstance().isBlocked (addressOfTheClient, userId, (byte) 2))
			return false;

		User candidate = UserManager.getInstance().getUser(userId);
		if (candidate==null) {
			// An unknown user and a wrong password are both recorded as failures; a success is
			// recorded too.
			InvalidPasswordMonitor.getInstance().addEntry (addressOfTheClient, userId, (byte) 2, false);
			return false;
		} else if (candidate.checkPassword(password)) {
			this.user = candidate;
			InvalidPasswordMonitor.getInstance().addEntry (addressOfTheClient, userId, (byte) 2, true);
			return true;
		} 

		InvalidPasswordMonitor.getInstance().addEntry (addressOfTheClient, userId, (byte) 2, false);
		return false;
	}

	public final void logout() {
		// With no user, most calls return their not-logged-in results.
		user = null;
	}

	/**
	 * return null if the folder was successfully renamed. Otherwise, return appropriate message. 
	 */
	public final String renameFolder(String from, String to) {
		from = UserFolders.fixFolderPath(from);
		to = UserFolders.fixFolderPath(to);
		if (user==null) return "You are not logged in";
		return user.getFolders().renameFolder(from, to);
	}

	/**
	 * Send capability
	 */
	public final String sendCapability() {
		return "IMAP4rev1";
	}

	public final void setFolderStatus(String folder, String item, long value) {
		if (item == null) return;
		folder = UserFolders.fixFolderPath(folder);

		if (user==null) return;
		// The value is cut to int, and unknown items are ignored.
		if (item.equalsIgnoreCase("UIDNEXT"))
			user.getFolders().updateHeaderCount(folder, (int) value, "NextUID", false);
		else if (item.equalsIgnoreCase("MESSAGES"))
			user.getFolders().updateHeaderCount(folder, (int) value, "Total", false);
		else if (item.equalsIgnoreCase("UNSEEN"))
			user.getFolders().updateHeaderCount(folder, (int) value, "Unseen", false);
		else if (item.equalsIgnoreCase("RECENT"))
			user.getFolders().updateHeaderCount(folder, (int) value, "Recent", false);
		else if (item.equalsIgnoreCase("UIDVALIDITY")) 
			user.getFolders().updateHeaderCount(folder, (int) value, "UidNextValidity", false);
	}

	/**
	 * Subscribe to a particular folder. If subscription was successful return null; return error otherwise.
	 */
	public final String subscribe(String folder) {
		// Subscriptions are always accepted and not recorded.
		return null;
	}

	/**
	 * Unsubscribe from a particular folder. If unsubscription was successful return null; return error otherwise.
	 */
	public final String unsubscribe(String folder) {
		return null;
	}
}
