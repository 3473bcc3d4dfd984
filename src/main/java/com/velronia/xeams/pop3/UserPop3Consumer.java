package com.velronia.xeams.pop3;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.fileutils.DiskBackedArray;
import com.velronia.commons.util.InvalidPasswordMonitor;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.pop3.server.Pop3ServerConsumer;
import com.velronia.commons.util.net.pop3.server.PopStatHolder;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserEmailHolder;
import com.velronia.xeams.users.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MailDateFormat;

/**
 Implements the POP3 user
*/
public final class UserPop3Consumer implements Pop3ServerConsumer {


	private User					user;
	private DiskBackedArray 		messageSequence = null;
	private String 					folderName		= "Inbox";
	
	/**
	 Authenticates a user's login credentials
	 @param loginName is the login name
	 @param password is the password in clear text as entered by the user
	 @param ipAddr is the address the client connects from
	*/
	public final int authenticate(String loginName, String password, String ipAddr) {
		
		// Check if user is blocked from before due to multiple invalid attempts
		if (InvalidPasswordMonitor.getInstance().isBlocked(ipAddr, loginName, (byte) 1)) {
			return AUTH_RESPONSE_INCORRECT_PASS;
		}
		
		// Unknown users and wrong passwords are both recorded as failures, so both count toward
		// blocking.
		User user = UserManager.getInstance().getUser(loginName);
		if (user == null) {
			InvalidPasswordMonitor.getInstance().addEntry(ipAddr, loginName, (byte) 1, false);
			return AUTH_RESPONSE_INCORRECT_PASS;
		}
		if (user.checkPassword(password)) {
			// The lock is keyed by email address, not by login name. A refused lock records no
			// monitor entry.
			if (PopUserLock.getInstance().tryLock(user.getEmail())) {
				InvalidPasswordMonitor.getInstance().addEntry(ipAddr, loginName, (byte) 1, true);
				// user is set only on success, so close() never releases a lock this consumer did
				// not take.
				this.user = user;
				return AUTH_RESPONSE_OK;
			} else {
				LoggingFW.log (	  Level.WARN_INT
								, this
								, "Unable to lock POP3 user: " + loginName
				);
				return AUTH_RESPONSE_UNABLE_TO_LOCK;
			}
		} else {
			InvalidPasswordMonitor.getInstance().addEntry(ipAddr, loginName, (byte) 1, false);
			return AUTH_RESPONSE_INCORRECT_PASS;
		}
	}
			
	/**
	 Closes the Pop connection. This unlocks the user of this connection.
	*/
	public final void close() {
		if (messageSequence != null) {
			messageSequence.close();
			messageSequence = null;
		}
		if (user != null) {
			PopUserLock.getInstance().unlock(user.getEmail());
		}		
	}

	/**
	 Creates a temporary dummy message to stand in for a message that cannot be found.
	 @param holder is the missing message, or null if unknown
	*/
	private File createDummyFile(UserEmailHolder holder) {
		String crlf = "\r\n";
		MailDateFormat dateFormatter = new MailDateFormat();
		
		String dateStr = "";
		try {
			if (holder != null) {
				// The date comes from the stored holder. If parsing fails, dateStr stays empty and
				// the Date header is left out.
				dateStr = "Date: " 
					+ dateFormatter.format(TGlob.dateStrToDate(holder.getDateString()))
					+ crlf
				;
			} else {
				dateStr = "Date: " 
					+ dateFormatter.format(new Date(System.currentTimeMillis()))
				;
			}
		} catch (InvalidInputException e1) {
			// Use default
		}		
		
		String dummyText = "Subject: Message no longer available" + crlf 
		+ dateStr + crlf
		+ crlf
		+ "This message is not longer available on the server. "
		+ "Dummy message created";

		File file;
		try {
			// The file lasts until the JVM exits. Returns null when it cannot be created.
			file = File.createTempFile("dum", "eml");
			TGlob.saveToFile(file, dummyText);
			file.deleteOnExit();						
		} catch (IOException e) {
			file = null;
			LoggingFW.log (	Level.ERROR_INT
							, this
							, "Unable to create temp file for dummy email."
			);
		}	
		return file;		
	}
	
	/**
	 Deletes the given messages from the folder.
	*/
	public final void deleteMessages(List list) {
		if (list == null || list.size() == 0) {
			return;
		}
		// A null sequence means no listing was loaded yet, so there is nothing to map the numbers
		// against.
		if (this.messageSequence == null) {
			return;
		}
		user.getFolders().deleteEmails(folderName, this.messageSequence, list);
	}
	
	/**
	 Just logs the error in this case.
	*/
	public final void displayError(String message) {
		LoggingFW.log (	Level.ERROR_INT
						, this
						, "POP3 error: " + message
		);
	}
	
	/**
	 Returns a message corresponding to the position
	 requested. Note that position goes from 1-n, not
	 0-n.
	 @param messageNumber is the sequence number, from 1-x
	 @return a handle to the message pointed to. Note that the 
	 file may actually be invalid.
	*/
	public final File getMessage(int messageNumber) {
		
		// messageNumber is 1-based. The sequence is loaded on first use.
		if (this.messageSequence == null) {
			// Get message sequence
			getStatistics();
		}
		List list = user.getFolders().getEmailHolderFromRepository (	folderName
																	,	messageNumber
																	,	messageNumber
																	,	messageSequence
		);
		if (list != null && list.size() > 0) {
			UserEmailHolder holder = (UserEmailHolder) list.get(0);
			String path = RulesProfile.getFolderName(holder.getMessageType(),holder.getDateString())
				+ TGlob.FILE_SEP
				+ holder.getEmailFileName()
			;
			File f;
			if ((f = new File(path)).exists()) {
				return f;
			} else {
				return createDummyFile(holder);
			}			
		} else {
			LoggingFW.log (	Level.ERROR_INT
							, this
							, "Message number " + messageNumber + " not found for " + user.getEmail()
							  + ". Sending a dummy message. Total messages in MSA: "
							  + (messageSequence == null ? -1 : messageSequence.size())
			);
			return createDummyFile(null);
		}
	}
	
	/**
	 Returns the sizes of the messages. A messageNumber of -1 requests
	 all messages.
	*/
	public final List getMessageList(int messageNumber) {
		// Pull data on the fly
		if (messageSequence == null) {
			// Get message sequence
			getStatistics();
		}
		
		int start = messageNumber;
		int end	= messageNumber;
		// -1 asks for 1 through size. Any other value asks for that one message.
		if (messageNumber == -1) {
			start	= 1;
			end		= messageSequence.size();
		} 
		
		List list = user.getFolders().getEmailHolderFromRepository (	folderName
																	,	start
																	,	end
																	,	messageSequence
		);
		List newList = new ArrayList(end - start + 1);
			
		for (int i=0; i<list.size(); i++) {						
			UserEmailHolder holder = (UserEmailHolder) list.get(i);
			String path = RulesProfile.getFolderName(holder.getMessageType(),holder.getDateString())
				+ TGlob.FILE_SEP
				+ holder.getEmailFileName()
			;
			File f;
			// Files missing on disk are left out, so the list can be shorter than end - start + 1.
			if ((f = new File(path)).exists()) {
				newList.add(new Integer((int) f.length()));
			}				
		}
		return newList;
	}
	
	/**
	 Returns a list of message UID
	 @param messageNumber is the message number, or 0 or less for all messages
	*/
	public final List getMessageUID(int messageNumber) {
		List list = null;
		
		list = new ArrayList(100);
		if (messageSequence == null) {
			// Get message sequence
			getStatistics();
		}
		List msaList = user.getFolders().getEmailHolderFromRepository (	folderName
																	,	1
																	,	Integer.MAX_VALUE
																	,	messageSequence
		);
		
		// The Throwable is logged only to capture a stack trace.
		if (msaList.size() != messageSequence.size()) {
			LoggingFW.log (	Level.ERROR_INT
							, this
							, "PANIC - size of messageSequenceArray does not equal the value from "
							+ "getFolders() method."
							, new Throwable()
			); 
		}
		
		if (messageNumber <= 0) {
			for (int i=0; i<msaList.size(); i++) {	
				UserEmailHolder uh = (UserEmailHolder) msaList.get(i);
				// UIDs have the form folder:lcid, for example "Inbox:42".
				String uid = folderName + ":" + uh.getLcid();
				list.add(uid);
			}
			return list;
		} else {
			// Message numbers are 1-based, hence the minus one.
			UserEmailHolder uh = (UserEmailHolder) msaList.get(messageNumber - 1);
			String uid = folderName + ":" + uh.getLcid();
			list.add(uid);
			return list;
		}
	}

	/**
	 Returns statistics needed for POP3 STAT command.
	 @see com.velronia.commons.util.net.pop3.server.Pop3ServerConsumer#getStatistics()
	*/
	public final PopStatHolder getStatistics() {
		if (messageSequence != null) {
			// The previous sequence is closed before it is replaced, so each STAT works from a
			// fresh snapshot.
			messageSequence.close();
		}
		messageSequence = user.getFolders().getMessageSequenceArray(folderName);
		
		List list = user.getFolders().getEmailHolderFromRepository (	folderName
																	,	1
																	,	messageSequence.size()
																	,	messageSequence
		);
		int totalMessages		= 0;
		int totalMessageSize	= 0;
		for (int i=0; i<list.size(); i++) {
			UserEmailHolder holder = (UserEmailHolder) list.get(i);
			String path = RulesProfile.getFolderName(holder.getMessageType(),holder.getDateString())
				+ TGlob.FILE_SEP
				+ holder.getEmailFileName()
			;
			File f;
			// Only files present on disk are counted. For example, two files of 1000 and 2500
			// bytes give 2 messages and 3500 bytes.
			if ((f = new File(path)).exists()) {
				totalMessageSize += f.length();
				totalMessages++;
			}
		}
		
		PopStatHolder holder = new PopStatHolder(); 
		holder.setTotalMessages(totalMessages);
		holder.setTotalMessageSize(totalMessageSize);
		return holder;
	}
}
