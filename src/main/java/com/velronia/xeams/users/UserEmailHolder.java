/*
 * Fixed-size record for one message held for a user: uid, profile id, score, date, lcid, a flag
 * bitmask, a message type letter and a deleted marker. read and write move the fields in one fixed
 * order, and getRecordSize must equal the bytes they produce, so all three change together. The
 * message's file name is rebuilt from profileId, score, lcid and date through
 * RulesProfile.calculateEmailFileName, while setFileName parses those four back out of a name.
 * Flags can be set as a raw int or as the names getMessageFlagsAsStringList returns.
 */
package com.velronia.xeams.users;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.fileutils.FileRecord;
import com.velronia.xeams.rulesengine.MessageFileNameParser;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class UserEmailHolder implements FileRecord {
	/**
	 * Distinct powers of two, so flags combine with bitwise OR: SEEN|ANSWERED is 9.
	 */
	public static final int ANSWERED = 1;
	public static final int FLAGGED = 2;
	public static final int DELETED = 4;
	public static final int SEEN = 8;
	public static final int DRAFT = 16;

	private int uid;
	private int profileId;        // Profile ID
	private int score;
	private int date;
	private int lcid;
	private int messageFlags; 	// Bitmask of ANSWERED, FLAGGED, DELETED, SEEN and DRAFT
	private char messageType;		// Message Type: S = Staging, P = Permanent, G = Generic
	/**
	 * 'Y' means deleted; setDeleted stores 'Y' or 'N', and the default char of a new holder reads
	 * as not deleted.
	 */
	private char deleted;

	public UserEmailHolder() { }

	public int getDate() {
		return date;
	}

	public String getDateString() {
		return date + "";
	}

	public String getEmailFileName() {
		return getFileName() + ".eml";
	}

	public String getEmailReasonFileName() {
		return getFileName() + ".rsn";
	}

	public String getFileName() {
		// The date is passed as its decimal string, the same form getDateString returns.
		return RulesProfile.calculateEmailFileName(profileId, score, lcid, date + "");
	}

	public int getKey() {
		return lcid;
	}

	public int getLcid() {
		return lcid;
	}

	public int getMessageFlags() {
		return messageFlags;
	}


	public List getMessageFlagsAsStringList() {
		List toReturn = new ArrayList();
		// Names come out in the order Seen, Answered, Deleted, Draft, Flagged, and each is
		// accepted back by setMessageFlags(List, boolean).
		if( (messageFlags & SEEN) == SEEN ) {
			toReturn.add("Seen");
		}
		if( (messageFlags & ANSWERED) == ANSWERED ) {
			toReturn.add("Answered");
		}
		if( (messageFlags & DELETED) == DELETED ) {
			toReturn.add("Deleted");
		}
		if( (messageFlags & DRAFT) == DRAFT ) {
			toReturn.add("Draft");
		}
		if( (messageFlags & FLAGGED) == FLAGGED ) {
			toReturn.add("Flagged");
		}
		return toReturn;
	}

	// Returns 0 for staging, 2 for permanent and 1 for anything else
	public int getMessageType() {
		switch( messageType ) {
		case 'S' : 
			return 0;
		case 'G' : 
			return 1;
		case 'P' : 
			return 2;

		}
		// A type that was never set (the default char) also maps to 1.
		return 1;
	}


	public int getProfileId() {
		return profileId;
	}

	public int getRecordSize() {
		// writeInt emits 4 bytes and writeChar 2, so write produces 6 × 4 + 2 × 2 bytes; adding a
		// field means changing this size.
		return 28; // 6 integers and 2 chars
	}

	public int getScore() {
		return score;
	}


	public int getUid() {
		return uid;
	}

	public boolean isDeleted() {
		return deleted == 'Y' ? true : false;
	}


	public boolean isFileDeletedFromDisk() {
		// The folder comes from the numeric type and the date, the name from the .eml form; true
		// means that file is absent.
		File f = new File(RulesProfile.getFolderName(getMessageType(), getDateString()), getEmailFileName());
		if( f.exists() ) {
			return false;
		}
		return true;
	}

	public boolean purging(FileRecord oldObject, int newRecordNum) {
		UserEmailHolder oldHolder = (UserEmailHolder)oldObject;
		// The new record number is stored as the uid of the record passed in, not of this holder,
		// and purging always proceeds.
		oldHolder.setUid(newRecordNum);
		return true;
	}

	public void read(RandomAccessFile dataStream) throws IOException {
		// Field order must match write exactly, since the stream carries no field markers.
		uid = dataStream.readInt();
		profileId = dataStream.readInt();    	
		score = dataStream.readInt();     
		date = dataStream.readInt();      
		lcid = dataStream.readInt();      
		messageFlags = dataStream.readInt(); 
		messageType = dataStream.readChar();    
		deleted = dataStream.readChar();  
	}


	public void setDeleted(boolean deleted) {
		this.deleted = (deleted ? 'Y' : 'N');
	}

	// Initializes the profile id, score, date and lcid from a message file name.
	public void setFileName(String fileName) throws InvalidInputException {
		MessageFileNameParser fnParser = new MessageFileNameParser(fileName);
		if( !fnParser.isValid() ) {
			throw new InvalidInputException("Invalid file name: " + fileName);
		}
		profileId = fnParser.getProfileId();
		score = fnParser.getScore();
		// parseInt throws NumberFormatException, not InvalidInputException, if the parsed date
		// part is not a decimal int.
		date = Integer.parseInt(fnParser.getDateStr());
		lcid = fnParser.getLcid();
	}

	public void setMessageFlags(int messageFlags) {
		this.messageFlags = messageFlags;
	}

	public void setMessageFlags(List msgFlags, boolean turnOn) {
		if( msgFlags == null ) {
			return;
		}
		int mask = 0;
		for( int i = 0 ; i < msgFlags.size() ; i++ ) {
			String msgFlag = (String)msgFlags.get(i);
			// Names are matched ignoring case; null, empty or unknown names give -1.
			mask = msgFlag == null || msgFlag.length() == 0 ? -1 :
				msgFlag.equalsIgnoreCase("Answered") ? ANSWERED :
					msgFlag.equalsIgnoreCase("Deleted") ? DELETED :
						msgFlag.equalsIgnoreCase("DRAFT") ? DRAFT :
							msgFlag.equalsIgnoreCase("FLAGGED") ? FLAGGED :
								msgFlag.equalsIgnoreCase("Seen") ? SEEN :
									-1;
			// A non-positive mask skips the entry, so unknown names are ignored rather than
			// rejected.
			if( mask > 0 ) {
				if( turnOn ) {
					messageFlags |= mask;
				} else if( (messageFlags & mask) == mask ) {
					messageFlags ^= mask;
				}
			}
		}
	}


	// Parameters: msgType.  0 for staging, 1 for generic, 2, permanent
	public void setMsgType(int msgType) throws InvalidInputException  {
		if( msgType == 1 ) {
			messageType = 'G';
		} else if( msgType == 0 ) {
			messageType = 'S';
		} else if( msgType == 2 ) {
			messageType = 'P';
		} else {
			// Any other value throws and leaves the current type unchanged.
			throw new InvalidInputException("Invalid message type specified");	
		}
	}


	public void setUid(int uid) {
		this.uid = uid;
	}

	@Override
	public String toString() {
		// Lists set flags in a different order from getMessageFlagsAsStringList, each followed by
		// a comma: flags 9 gives [Seen, Answered, ].
		String fl = "[";
		if( (messageFlags & SEEN) == SEEN ) {
			fl += "Seen, ";
		}
		if( (messageFlags & DELETED) == DELETED ) {
			fl += "Deleted, ";
		}
		if( (messageFlags & ANSWERED) == ANSWERED ) {
			fl += "Answered, ";
		}
		if( (messageFlags & FLAGGED) == FLAGGED ) {
			fl += "Flagged, ";
		}
		if( (messageFlags & DRAFT) == DRAFT ) {
			fl += "Draft, ";
		}
		fl += "]";

		return "uid = " + uid + ", profileId = " + profileId + 
		", score = " + score + ", date = " + date + ", lcid = " + lcid +
		", messageFlags = " + fl + ", deleted = " + deleted +
		", msgType = " + messageType;
	}

	public void write(RandomAccessFile dataStream) throws IOException {
		dataStream.writeInt(uid);
		dataStream.writeInt(profileId); 
		dataStream.writeInt(score);  
		dataStream.writeInt(date);   
		dataStream.writeInt(lcid);   
		dataStream.writeInt(messageFlags);
		dataStream.writeChar(messageType); 
		dataStream.writeChar(deleted);
	}
}
