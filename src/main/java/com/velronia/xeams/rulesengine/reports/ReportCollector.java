/*
 * Collects one profile's mail statistics for a reporting period: hit counts per word or rule in
 * one table per FT_ filter type, per-recipient good, possible and spam counts with their message
 * files, a 20-bucket score distribution, message totals and per-five-minute message counts for the
 * day. Data comes in through addFilterCount, setScore, the inc*Count methods, addRecipient and
 * addMessageHistory. It is read back through getReport, the hourly summaries, getTopRecipients and
 * the HTML status email. mergeCollector folds another collector's counts into this one. The
 * constructor registers the collector with the CacheManager and destroy removes it; the
 * CacheContract methods report sizes and clear recipients and spammer IPs.
 */
package com.velronia.xeams.rulesengine.reports;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.util.CacheManager;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.bean.RecipientSummaryBean;
import com.velronia.xeams.connector.ProfileSelector;
import com.velronia.xeams.db.history.MessageHistoryStore;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserManager;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.Name3IntegersPair;
import com.velronia.xeams.util.NameIntegerPair;
import com.velronia.xeams.util.SMFrontResourceHandler;
import com.velronia.xeams.util.SmtpQueue;
import com.velronia.xeams.util.VelroniaMail;
import com.velronia.xeams.util.XeamsHttpAgent;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

/**
 * Serializable, so a whole collector, with its nested RecipientHistory objects, can be written out
 * and read back, as main does with a report file; every field type kept here must stay
 * serializable.
 */
public class ReportCollector implements CacheContract, Serializable {

	//***************************************************************************
	// This is a set of all the various filters we have
	//***************************************************************************
	public static final int FT_BODY					= 1;	
	/**
	 * These codes, from FT_BODY to FT_COUNTRY_IP, are the filterType argument of addFilterCount,
	 * getFilterCount, getReport, getReportCount and mergeFilter; getFilterTable maps each known
	 * code to its table, and any other value yields null, which those methods treat as an invalid
	 * type.
	 */
	public static final int FT_HEADER				= 2;
	public static final int FT_SENDER				= 3;
	public static final int FT_SUBJECT				= 4;
	public static final int FT_BLACKLISTIP			= 5;
	public static final int FT_WHITELISTIP			= 6;
	public static final int FT_CUSTOMFILTER			= 7;
	public static final int FT_RBLFILTER			= 8;
	public static final int FT_MXRECORDFILTER		= 9;
	public static final int FT_SCORE_DISTRIBUTION	= 10;
	public static final int FT_ATTACHMENT			= 11;
	public static final int FT_SPAMMERS_IP			= 12;
	public static final int FT_COUNTRY_IP			= 13;
	
	/**
	 * One slot for every five minutes of a day: 24 hours times 12 slots gives 288, indexed 0 to
	 * 287 by calculateFiveMinuteIndex.
	 */
	protected static final int FIVE_MINUTE_SLOTS	= 24 * 12;
	/**
	 * Number of score buckets: bucket 0 holds scores of -10 and below, bucket 19 holds scores of 9
	 * and above, and buckets 1 to 18 each hold one score from -9 to 8.
	 */
	protected static final int MAX_SCORE_RECORDS	= 20;
	/**
	 * Changing this value makes Java deserialization reject collectors written with the old value.
	 */
	static final long serialVersionUID				= -7065724738626193677L;
	
	// Who does this Report Collector belong to
	int							profileId;
	// ================================================
	// Used for debugging using CacheManager
	// ================================================
	String 						creationStack;
	
	// ================================================
	// The following Hash tables contain the frequency 
	// of the words that appeared in either body, 
	// sender, or subject of the message. 
	//	
	// Since they need to be serialized to history file
	// they must be synchronized. 
	// ================================================
	Hashtable 	bodyFilterScores;
	Hashtable 	subjectFilterScores;
	Hashtable 	headerFilterScores;
	Hashtable 	senderFilterScores;
	Hashtable 	blackListedIPScores;
	Hashtable 	whiteListedIPScores;
	Hashtable 	customFilter;
	Hashtable 	rblFilter;
	Hashtable 	mxRecordFilter;
	Hashtable 	scoreDistribution;
	Hashtable 	attachmentFilterScores;
	Hashtable	mailRecipients;
	Hashtable	spammersIP;
	// ================================================
	// Set of all the scores for the day so that we can 
	// display it in a histogram
	// ================================================
	int[]		scoreRecords;		
	/**
	 * scoreRecords, declared just above, holds counts per setScore bucket and is created lazily by
	 * initializeScoreRecords; scoreHistory is a list of OneScore entries read by
	 * getAverageScoreOld and calculateHourlySummaryOld.
	 */
	Vector 		scoreHistory;
	
	// ================================================
	// Hourly Count History is used to list the amount
	// of messages that went in and junk.
	// ================================================
    Vector 		hourlyCountHistory;

    // ================================================
	// The purpose of this array is to keep the number
	// of messages that were received in a five minute
	// slot (24 * 12 slots)
	// ================================================
	MessageCountHolder[] 
				fiveMinuteHistory;

		
	// ================================================
	// This is the time when this collector was 
	// initialized. This time is used to pick a reports
	// file.
	// ================================================
	long		reportCreationTime;
	
	// ================================================
	// Total scores that have been registered by the 
	// spam engine for this root level directory
	// ================================================
	int			totalSpamCount;
	/**
	 * Message totals kept by incSpamCount, incPossibleSpamCount and incGoodCount; their sum is the
	 * divisor in getAverageScore.
	 */
	int			totalPossibleSpamCount;
	int			totalGoodCount;
	int			totalNegatives;
	/**
	 * Because both start at 0 in initializeData, maxScore never drops below 0 and minScore never
	 * rises above 0, whatever scores arrive.
	 */
	int			maxScore;
	int			minScore;
	/**
	 * Sum of every score passed to setScore, plus merged collectors' sums; it is a long so that a
	 * large daily sum fits.
	 */
	long		totalCummulativeScore;
	// ================================================
	// Constructor
	// ================================================
	public ReportCollector(int profileId) {
		// The tables are created before registration so the CacheContract methods, which read them
		// without null checks, work from the moment the collector is registered.
		this.profileId	= profileId;
		initializeData();
		registerWithCacheManager();
	}
	
	/**
	 * Only unregisters; the counts and tables are left as they are.
	 */
	public void destroy() {
		removeFromCacheManager();		
	}
	
	/**
	 * Returns the addresses of recipients with strictly more than minMsgNo good messages, so
	 * minMsgNo 0 keeps those with at least one. A non-empty domain limits the result to addresses
	 * ending with it, and a null mailRecipients gives an empty list.
	 */
	public List getAllUserEmails(int minMsgNo, String domain) {
		if (mailRecipients == null)
			return new ArrayList();

		List		listOfUserEmails	= new ArrayList(mailRecipients.size());
		Iterator	iterator			= mailRecipients.values().iterator();
		RecipientHistory	history			= null;
		
		while (iterator.hasNext()) {
			history	= (RecipientHistory)iterator.next();
			if (history.getGoodCount() > minMsgNo) {
				if(domain!=null && domain.length()>0){
					// Stored addresses are lowercase, so the domain is lowercased before the
					// suffix match.
					if(history.getEmail().endsWith(domain.toLowerCase()))
						listOfUserEmails.add(history.getEmail());
				}
				else
					listOfUserEmails.add(history.getEmail());
			}
		}
				
		// Sorted as strings, so the addresses come back in alphabetical order rather than
		// hashtable order.
		Collections.sort(listOfUserEmails);
		return listOfUserEmails;		
	}
	
	/**
	 * Calculates the average message score.
	 */
	public int getAverageScore(boolean nonNegsOnly) {
		// With no counted messages the average is 0, which also keeps the division below from
		// dividing by zero.
		if (( totalGoodCount+ totalPossibleSpamCount + totalSpamCount) == 0)
			return 0;
		
		// Integer division truncates toward zero: a cumulative score of 25 over 4 messages gives
		// 6, and -7 over 2 gives -3.
		return (int)(this.totalCummulativeScore / (totalGoodCount + totalPossibleSpamCount + totalSpamCount)); 
	}
	
	/**
	 * Averages the OneScore entries; with nonNegsOnly, negative scores are left out of the sum but
	 * still counted in the divisor, so scores -4, 6 and 8 give 14 / 3 = 4.
	 */
	public int getAverageScoreOld(boolean nonNegsOnly) {
		int				sum	= 0;
		OneScore	one;
		for (int i = 0; i < scoreHistory.size(); i++) {
			one = (OneScore) scoreHistory.get(i);
			if (!nonNegsOnly || one.score >= 0)
				sum += one.score;
		}
		
		// An empty history returns 0 here, so the division below never has a zero divisor.
		if (scoreHistory.size() == 0)
			return 0;

		return sum / scoreHistory.size();
	}
	
	/**
	 * Increments the hit count of filterStr in the table for filterType, starting at 1 for a new
	 * key; an unknown type is logged and ignored. filterStr must not be null, because Hashtable
	 * rejects null keys.
	 */
	public void addFilterCount(String filterStr, int filterType) {
		Hashtable		hashtable	= getFilterTable(filterType);
		Integer			value;

		
		if (hashtable == null) {
			LoggingFW.log(Level.WARN_INT, this, "An incorrect type specified for score");
			return;
		}
		
		// A missing key means this is the first hit for that string.
		if ((value = (Integer)hashtable.get(filterStr)) == null) {
			hashtable.put(filterStr, new Integer(1));
			return;
		}
		
		// Integer objects cannot change, so the count is replaced by a new Integer holding the old
		// value plus one.
		hashtable.put(filterStr, new Integer(value.intValue() + 1));		
	}
	
	/**
	 * Stores the message in the history database and updates the current five minute slot.  
	 */
	public  void addMessageHistory(int msgType) {
		// Writes a row for the message through MessageHistoryStore on a pooled connection, then
		// counts it in the five-minute slot for the current time. The slot is updated on every
		// path, even when no connection is available or the insert fails.
		Connection	connection;
		try {
			connection	= ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			// Without a connection the database row is skipped, but the in-memory slot is still
			// counted before returning.
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			initializeFiveMinuteSlots();
			fiveMinuteHistory[calculateFiveMinuteIndex(System.currentTimeMillis())].incCount(msgType);
			return;
		}
		
		try {
			MessageHistoryStore.getInstance().insert(connection, msgType, profileId);
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		} finally {
			// The finally block returns the connection whether the insert succeeded or threw, so a
			// failed insert does not keep it out of the pool.
			ConnectionPool.getInstance().returnConnection(connection);
		}
		
		// Ensures the slot array exists before indexing it; the current time picks the slot, so
		// 13:07 falls in slot 157 (787 minutes / 5).
		initializeFiveMinuteSlots();
		fiveMinuteHistory[calculateFiveMinuteIndex(System.currentTimeMillis())].incCount(msgType);
	}
	
	/**
	 * Records the message in the old hourly count history.  
	 */
	public  void addMessageHistoryOld(int msgType) {
		if (hourlyCountHistory == null)
			hourlyCountHistory = new Vector(1500, 200);
		
		// Only good, spam and possible-spam types are recorded; any other type is dropped.
		if (msgType == RulesProfile.GOOD || msgType == RulesProfile.SPAM || msgType == RulesProfile.POSSIBLE_SPAM) {
			HourlyCountHistory	hch	= new HourlyCountHistory(msgType);
			hourlyCountHistory.add(hch);
		}
	}
	
	/**
	 * Records filePath under the lowercased recipient in the list chosen by status: 1 good, 0
	 * spam, 2 possible spam. Any other status still creates or keeps the entry but adds no file.
	 * Synchronized on the collector, as setScore is.
	 */
	public synchronized void addRecipient(String recipient, int status, String filePath) {
		if (recipient == null || recipient.trim().length() == 0)
			return;

		if (mailRecipients == null)
			mailRecipients = new Hashtable(599);
		
		// Lowercasing puts addresses that differ only in case into one entry, which
		// getAllUserEmails and countRecipientFiles rely on when they match lowercased text.
		String				emailAddress	= recipient.toLowerCase();
		RecipientHistory	history			= (RecipientHistory) mailRecipients.get(emailAddress);
		
		if (history == null) 
			history	= new RecipientHistory(emailAddress);

		if (status == 1)
			history.addGoodFile(filePath);
		else if  (status == 0)
			history.addSpamFile(filePath);
		else if  (status == 2)
			history.addPossibleSpamFile(filePath);
		
		// The put stores a newly created history; for an existing one it rewrites the same
		// mapping.
		mailRecipients.put(emailAddress, history);		
	}
	
	/**
	 * Moves filePath between a recipient's lists using RulesProfile.GOOD, SPAM or POSSIBLE_SPAM as
	 * statuses, rather than addRecipient's 1, 0, 2 codes. The add runs only when the file was
	 * found and removed, so each counter stays in step with its list. Unknown recipients are
	 * ignored.
	 */
	public void moveRecipientFile(String recipient, String filePath, int fromStatus, int toStatus) {
		if (recipient == null || recipient.trim().length() == 0)
			return;
		
		if (mailRecipients == null)
			mailRecipients = new Hashtable(599);
		
		String				emailAddress	= recipient.toLowerCase();
		RecipientHistory	history			= (RecipientHistory) mailRecipients.get(emailAddress);
		
		if (history == null) 
			return;
		
		if (history.removeFile(filePath, fromStatus))
			history.addFile(filePath, toStatus);		
	}	
	
	/**
	 * The list variant skips null elements itself; empty or null lists do nothing.
	 */
	public void addRecipients(List recipients, int status, String filePath) {
		if (recipients == null || recipients.size() == 0)
			return;
		
		String				recipient;
		
		for (int i = 0; i < recipients.size(); i++) {
			recipient	= (String) recipients.get(i);
			if (recipient != null)
				addRecipient(recipient, status, filePath);
		}
	}
	
	/**
	 * The array variant passes every element on; addRecipient drops null and blank entries.
	 */
	public void addRecipients(String[] recipients, int status, String filePath) {
		if (recipients == null)
			return;

		for (int i = 0; i < recipients.length; i++) 
			addRecipient(recipients[i], status, filePath);
	}

	/**
	 * Tracks the IP address of all spammers
	 * @param ip IP Address to be added
	 */
	public void addSpammersIP(String ip) {
		// Increments the count for ip, starting at 1. spammersIP must already exist;
		// initializeData creates it, and getFilterTable and getSpammersIP recreate it when null.
		Integer		value;
		
		if ((value = (Integer)spammersIP.get(ip)) == null)
			value	= new Integer(1);
		else
			value	= new Integer(value.intValue() + 1);
		
		spammersIP.put(ip, value);
	}
	
	/**
	 * Builds HTML table rows for up to 20 recipients chosen by getTopRecipients with record type
	 * 0. Columns are address, spam, possible, good and spam percentage, and rows alternate grey
	 * and white. With no recipients it returns an empty string, which sendStatusEmail takes as
	 * nothing to report.
	 */
	protected String buildRecipientSummary() {
		StringBuffer		buffer			= new StringBuffer(4096);
		String				evenCssClass	= "bgcolor=\"#EEEEEE\"";
		String				oddCssClass		= "bgcolor=\"#FFFFFF\"";
		RecipientHistory	history;
		String				cssClass;
		
		// ======================================================================
		// Append the data for Individual Recipients for today	
		// ======================================================================
		List				recipients			= getTopRecipients(true, 0, 20);
		for (int i = 0; i < recipients.size(); i++) {
		    // getTopRecipients looks each name up again in mailRecipients, so an element can be
		    // null if that lookup finds nothing; such rows are skipped.
		    if ((history = (RecipientHistory)recipients.get(i)) == null) {
		    	LoggingFW.log(Level.WARN_INT, this, "History record is null. This should not have happended.");
		        continue;
		    }
		    
		    // The colour follows position i, so a skipped row shifts the alternation of the rows
		    // after it.
		    if (i % 2 == 0)
		        cssClass	= evenCssClass;
		    else
		        cssClass	= oddCssClass;

		    buffer.append("<tr ").append(cssClass).append(">").append(TGlob.LINE_SEP);
		    // The address is escaped because it is inserted into HTML text.
		    buffer.append("<td>").append(escapeHtml(history.email)).append("</td>").append(TGlob.LINE_SEP);
		    buffer.append("<td>").append(history.spamCount).append("</td>").append(TGlob.LINE_SEP);
		    buffer.append("<td>").append(history.possibleCount).append("</td>").append(TGlob.LINE_SEP);
		    buffer.append("<td>").append(history.goodCount).append("</td>").append(TGlob.LINE_SEP);
		    buffer.append("<td>").append(history.getSpamPercentage()).append("</td>").append(TGlob.LINE_SEP);
		    buffer.append(TGlob.LINE_SEP);
		    buffer.append(new StringBuilder("</tr>").append(TGlob.LINE_SEP).toString());
		}
		    
		return buffer.toString();
		
	}
	
	private static String escapeHtml(String text) {
		if (text == null)
			return "";
		// Escapes the five characters that matter in HTML text and quoted attributes, and null
		// gives an empty string. Example: a<b becomes a&lt;b.
		StringBuilder	out	= new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char	c	= text.charAt(i);
			switch (c) {
			case '<':	out.append("&lt;"); break;
			case '>':	out.append("&gt;"); break;
			case '&':	out.append("&amp;"); break;
			case '"':	out.append("&quot;"); break;
			case '\'':	out.append("&#39;"); break;
			default:	out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Loads the five minute history into the hourly buckets before reporting.
	 * 
	 *
	 */
	public ArrayList calculateExHourlySummary() {
		// Legacy hourly entries are folded into the five-minute slots and then discarded, so
		// calling this twice does not count them twice.
		translateOldHourlyToNew();
		Name3IntegersPair	pair;
		ArrayList	list	= new ArrayList(24);
		int					value;

		// Builds the labels: index 0 becomes 12 AM, 1 to 11 keep their number, 12 becomes 12 PM,
		// and 13 to 23 drop by 12, so 13 reads 1 PM.
		for (int i = 0; i < 24; i++) {
			if (i < 12)
				value	= (i == 0) ? 12 : i;
			else 
				value	= (i - 12 == 0) ? 12 : i - 12;

			if (i < 12)
				pair = new Name3IntegersPair(value + " AM");
			else
				pair = new Name3IntegersPair(value + " PM");
		    
		    list.add(pair);
		}		
		
		initializeFiveMinuteSlots();
		MessageCountHolder holder;
		int index = 0;
		
		// The slots are consumed in order, 12 per hour: slots 0 to 11 go to 12 AM and slots 156 to
		// 167 go to 1 PM.
		for (int i = 0; i < 24; i++) {
			for (int j = 1; j <= 12; j++) {
				holder = fiveMinuteHistory[index++];
				pair	= (Name3IntegersPair) list.get(i);
				pair.incGoodBy(holder.getGoodCount());
				pair.incSpamBy(holder.getSpamCount());
				pair.incPossibleSpamBy(holder.getPossibleCount());
			}
		}
		
		return list;
	}
	
	/**
	 * Loads the daily Old history into the hourly buckets
	 * 
	 *
	 */
	public ArrayList calculateExHourlySummaryOld() {
		// Buckets each legacy HourlyCountHistory entry by the hour of day of its timestamp in the
		// JVM's default time zone. Dates are not filtered, so entries from different days share
		// buckets, and the list is left unchanged.
		Name3IntegersPair	pair;
		ArrayList	list	= new ArrayList(24);
		int					value;

		for (int i = 0; i < 24; i++) {
			if (i < 12)
				value	= (i == 0) ? 12 : i;
			else 
				value	= (i - 12 == 0) ? 12 : i - 12;

			if (i < 12)
				pair = new Name3IntegersPair(value + " AM");
			else
				pair = new Name3IntegersPair(value + " PM");
		    
		    list.add(pair);
		}
		
		GregorianCalendar	gcal	= new GregorianCalendar();
		HourlyCountHistory	hch;
		
		if (hourlyCountHistory == null)
			hourlyCountHistory = new Vector(1500, 200);
		
		for (int i = 0; i < hourlyCountHistory.size(); i++) {
			hch	= (HourlyCountHistory)hourlyCountHistory.get(i);
			gcal.setTimeInMillis(hch.timestamp);
			pair	= (Name3IntegersPair) list.get(gcal.get(Calendar.HOUR_OF_DAY));
			if (hch.msgType == RulesProfile.GOOD)
				pair.incGood();
			else if  (hch.msgType == RulesProfile.SPAM)
				pair.incSpam();
			else if  (hch.msgType == RulesProfile.POSSIBLE_SPAM)
				pair.incPossibleSpam();
		}
		
		return list;
	}
	
	
	/**
	 * Maps a timestamp to its slot as seconds since the midnight from TGlob.calculateMidnightTime,
	 * divided by 300: 13:07:30 is 47250 seconds, which gives slot 157. Results above 287 are
	 * logged and replaced by 0, so callers never index past the array.
	 */
	protected int calculateFiveMinuteIndex(long timeInMillis) {
		int seconds		= (int) (((timeInMillis - TGlob.calculateMidnightTime(timeInMillis)) / 1000));
		int index		= seconds / 300; // 5 minutes
		
		if (index > 287) {
			// This can never happen
			LoggingFW.log(Level.ERROR_INT, this, "Index returned by calculateFiveMinute is greater than 287, which indicates a programming error.");
			return 0;
		}
		return index;
		
	}
	
	/**
	 * Used by the UI to report hourly data
	 * 
	 *
	 */
    public ArrayList calculateHourlySummary() {
        // Returns 24 NameIntegerPair buckets, each holding the total of good, possible and spam
        // counts over its 12 slots. Unlike calculateExHourlySummary, it does not fold in legacy
        // hourly entries first.
        NameIntegerPair		pair;
        ArrayList			list		= new ArrayList(24);
        int					value;

        for (int i = 0; i < 24; i++) {
            if (i < 12)
                value	= (i == 0) ? 12 : i;
            else 
                value	= (i - 12 == 0) ? 12 : i - 12;

            if (i < 12)
                pair = new NameIntegerPair(value + " AM", 0);
            else
                pair = new NameIntegerPair(value + " PM", 0);

            list.add(pair);
        }

        initializeFiveMinuteSlots();
		MessageCountHolder holder;
		int index = 0;
		
		for (int i = 0; i < 24; i++) {
			for (int j = 1; j <= 12; j++) {
				holder = fiveMinuteHistory[index++];
				pair	= (NameIntegerPair) list.get(i);
				pair.setValue(pair.getIntValue() + holder.getGoodCount() + holder.getPossibleCount() + holder.getSpamCount());
			}
		}    
        
        return list;
    }	
    
    /**
	 * Used by the UI to report hourly data
	 * 
	 *
	 */
    public ArrayList calculateHourlySummaryOld() {
        // Counts scoreHistory entries per hour of day in the default time zone, skipping any entry
        // stamped before today's midnight.
        NameIntegerPair		pair;
        ArrayList			list		= new ArrayList(24);
        OneScore			one;
        int					value;
        long				today		= TGlob.calculateMidnightTime();

        for (int i = 0; i < 24; i++) {
            if (i < 12)
                value	= (i == 0) ? 12 : i;
            else 
                value	= (i - 12 == 0) ? 12 : i - 12;

            if (i < 12)
                pair = new NameIntegerPair(value + " AM", 0);
            else
                pair = new NameIntegerPair(value + " PM", 0);

            list.add(pair);
        }

        // Only display the stats for today
        GregorianCalendar	gcal		= new GregorianCalendar();
        for (int i = 0; i < scoreHistory.size(); i++) {
            one	= (OneScore) scoreHistory.get(i);
            if (one.timestamp < today)
                continue;
            
            gcal.setTimeInMillis(one.timestamp);
            pair	= (NameIntegerPair) list.get(gcal.get(Calendar.HOUR_OF_DAY));
            pair.setValue(pair.getIntValue() + 1);
        }
        
        return list;
    }
    
	
	/**
	 * Maps a bucket back to a score for display: index 0 gives -10, index 19 gives 10, and any
	 * other index gives index - 10, so 13 gives 3. The two end buckets report these limits rather
	 * than exact scores.
	 */
	protected static int calculateScoreFromIndex(int index) {
		if (index == 0)
			return -10;
		if (index == MAX_SCORE_RECORDS - 1)
			return 10;
		else
			return index - 10;
	}
	
	/**
	 * Clamps a score into buckets 0 to 19: 10 and above go to 19, below -10 to 0, and the rest to
	 * score + 10. So 3 goes to 13, -10 to 0 and 9 to 19.
	 */
	protected static int calculateScoreRecordIndex(int score) {
		if (score >= 10)
			return MAX_SCORE_RECORDS - 1;
		else if (score < -10)
			return 0;
		
		return score + 10;		
	}
	
	/**
	 * Lazily creates the attachment and spammer IP tables, so those two types always resolve to a
	 * table. Any other field that is null is returned as null and reported as an invalid type by
	 * the callers.
	 */
	private Hashtable getFilterTable(int filterType) {
		if (attachmentFilterScores == null)
			attachmentFilterScores = new Hashtable(11);
		
		if (spammersIP == null) 
			spammersIP = new Hashtable(1009);

		switch (filterType) {
		case FT_BODY:
			return bodyFilterScores;
		case FT_SUBJECT:
			return subjectFilterScores;
		case FT_HEADER:
			return headerFilterScores;
		case FT_SENDER:
			return senderFilterScores;
		case FT_BLACKLISTIP:
			return blackListedIPScores;
		case FT_WHITELISTIP:
			return whiteListedIPScores;
		case FT_CUSTOMFILTER:
			return customFilter;
		case FT_RBLFILTER:
			return rblFilter;
		case FT_MXRECORDFILTER:
			return mxRecordFilter;
		case FT_SCORE_DISTRIBUTION:
			return scoreDistribution;
		case FT_ATTACHMENT:
			return attachmentFilterScores;
		case FT_SPAMMERS_IP:
			return spammersIP;
		default:
			return null;
		}
	}

	/**
	 * Returns the hit count of filterStr: 0 when the string was never seen and -1 for an unknown
	 * filter type.
	 */
	public int getFilterCount(String filterStr, int filterType) {
		Hashtable		hashtable	= getFilterTable(filterType);
		
		if (hashtable == null) {
			LoggingFW.log(Level.WARN_INT, this, "An incorrect type specified for score");
			return -1;
		}
		
		Integer	value	= (Integer)hashtable.get(filterStr);
		
		if (value == null)
			return 0;
		else
			return value;
	}
	
	/**
	 * Returns an empty string instead of null when no stack was recorded.
	 */
	public String getCreationStack() {
		if (creationStack == null)
			return "";
		else
			return creationStack;
	}
	
	/**
	 * This method returns the total count of files for a given recipient, including
	 * the other addresses associated with the same user. 
	 * 
	 * In UI, it may need to get different email files. There is another method for UI.
	 * @return Email Files Count
	 */
	public int getEmailCountForARecipient(String emailAddress, int emailType) {
		// Sums the counts over every address of the UserManager user that owns emailAddress;
		// without a user, only that address is counted. If the queried address is not among the
		// user's addresses (ignoring case), it is added once, so it counts exactly once either
		// way. For a user with addresses a and b queried as A, the result is count(a) + count(b).
		User					user;
		
		if ((user = UserManager.getInstance().getUser(emailAddress)) == null) 
			return countRecipientFiles(emailAddress, emailType);

		String[]	emails						= user.getAssociatedEmails();
		boolean		belongsToExistingUser		= false;
		int			count						= 0;
		
		for (int i = 0; i < emails.length; i++) {
			if (emails[i].equalsIgnoreCase(emailAddress)) 
				belongsToExistingUser	= true;
			count += countRecipientFiles(emails[i], emailType);
		}
			
		if (!belongsToExistingUser) 
			count += countRecipientFiles(emailAddress, emailType);

		return count;		
	}
	
	/**
	 * This is a support method for getEmailCountForARecipient and it returns the 
	 * precise count based on what is in the cache for a given email address.
	 */
	private int countRecipientFiles(String emailAddress, int emailType) {
		// Counts list sizes rather than the goodCount or spamCount fields. Blank addresses,
		// unknown addresses and unknown types give 0.
		if (emailAddress == null || emailAddress.trim().length() == 0)
			return 0;

		if (mailRecipients == null)
			mailRecipients = new Hashtable(599);
		
		emailAddress				= emailAddress.toLowerCase();
		RecipientHistory	history			= (RecipientHistory) mailRecipients.get(emailAddress);
		
		if (history == null)
			return 0;
		else if (emailType == RulesProfile.GOOD) 
			return history.getGoodFiles().size();
		else if  (emailType == RulesProfile.SPAM)
			return history.getSpamFiles().size();
		else if  (emailType == RulesProfile.POSSIBLE_SPAM)
			return history.getPossibleSpamFiles().size();
		else 
			return 0;
	}
	
	/**
	* This method is expected to be used in the UI, it returns the files. 
	* The previous method returns the precise count of files.  
	 */
	public Iterator getEmailFilesForARecipient(String emailAddress, int emailType) {
		// Returns an iterator over the live file list, or null for a blank or unknown address or
		// an unknown type, so callers must check for null. Changing that Vector during iteration
		// makes its iterator throw ConcurrentModificationException.
		if (emailAddress == null || emailAddress.trim().length() == 0)
			return null;

		if (mailRecipients == null)
			mailRecipients = new Hashtable(599);
		
		emailAddress				= emailAddress.toLowerCase();
		RecipientHistory	history			= (RecipientHistory) mailRecipients.get(emailAddress);
		
		if (history == null)
			return null;
		else if (emailType == RulesProfile.GOOD) 
			return history.getGoodFiles().iterator();
		else if  (emailType == RulesProfile.SPAM)
			return history.getSpamFiles().iterator();
		else if  (emailType == RulesProfile.POSSIBLE_SPAM)
			return history.getPossibleSpamFiles().iterator();
		else 
			return null;
	}
    
	public int getGoodCount() {
		return totalGoodCount;
	}

	
	public int getMaxScore() {
		return maxScore;
	}

	
	/**
	 * Returns every RecipientHistory ordered by compareTo, ascending by total message count.
	 * mailRecipients must be non-null here.
	 */
	public List getMessageCountForAllRecipients() {
		ArrayList	list	= new ArrayList(mailRecipients.size());
		list.addAll(mailRecipients.values());
		Collections.sort(list);
		return list;
	}
	
	public int getMinScore() {
		return minScore;
	}
	
	public int getPossibleSpamCount() {
		return totalPossibleSpamCount;
	}

	/**
	 * Returns the ID of the Profile to which this collector belongs
	 * @return Profile ID of the ReportCollector
	 */
	public int getProfileId() {
		return profileId;
	}


	//***************************************************************************
    // This method is used to fetch a list of objects from the hashtables that is 
    // associated with this object.
    // 
    // Parameters
    // -----------
    // 	filterType: One of the FT_ constants, for example
    // 		FT_BODY
    // 		FT_SUBJECT
    // 		FT_SENDER
    //
    // Return Value
    // ------------
    // 	Array List instance of all the words and their frequencies
    //
    //
    // Exceptions
    // ----------
    // 	InvalidInputException
    //***************************************************************************
    public ArrayList getReport(int filterType) throws InvalidInputException {
        // Produces one NameIntegerPair per key, in the table's enumeration order and unsorted. An
        // unknown type throws InvalidInputException instead of returning null.
        Hashtable      		hashtable	= getFilterTable(filterType);
        Integer				value;
        ArrayList			report		= new ArrayList(200);			
        
        if (hashtable == null)
        	throw new  InvalidInputException(filterType + " is not a valid type of score");

        for (Enumeration e = hashtable.keys(); e.hasMoreElements();) {
           String				word	= (String) e.nextElement();
           if ((value = (Integer) hashtable.get(word)) == null) 
           	value	= new Integer(0);

           report.add(new NameIntegerPair(word, value.intValue()));		
        }
           
        return report;
    }
	
    /**
     * Returns the number of distinct strings in the table, or -1 for an unknown type.
     */
    public int getReportCount(int filterType) {
        Hashtable      		hashtable	= getFilterTable(filterType);
        
        if (hashtable == null)
        	return -1;

        return hashtable.size();
    }	
    
    
    public long getReportCreationTime() {
    		return reportCreationTime;
    }
	
	public int getSpamCount() {
		return totalSpamCount;
	}	
	
	
	//**************************************************************************
	// This method returns the list of spammers IP 
	//**************************************************************************
	public ArrayList getSpammersIP() {
		// Builds a snapshot of new address and count pairs in hashtable order; changing the list
		// does not touch spammersIP.
		if (spammersIP == null)
			spammersIP = new Hashtable(1009);
		
		ArrayList	list	= new ArrayList(spammersIP.size());
		Integer		value;
		
		for (Enumeration e = spammersIP.keys(); e.hasMoreElements();) {
			String	ipAddress	= (String) e.nextElement();
			if ( (value = (Integer)spammersIP.get(ipAddress)) == null) 
				value	= new Integer(0);
			list.add(new NameIntegerPair(ipAddress, value.intValue()));
		}
		
		return list;
	}	
	
	/**
	 * Builds an address and count pair for each recipient, with the count for recordType, and
	 * sorts them by NameIntegerPair's natural order only when withCountOnly is true. It then walks
	 * the last count pairs from the end backward and returns the matching RecipientHistory
	 * objects, so with 5 pairs and count 3 it returns positions 4, 3 and 2. Unknown record types
	 * give -1 for every pair.
	 */
	public List getTopRecipients(boolean withCountOnly, int recordType, int count) {
		List				list		= new ArrayList(200);
		RecipientHistory	history;
		
		for (Iterator iterator = mailRecipients.values().iterator(); iterator.hasNext();) {
			history	= (RecipientHistory)iterator.next();
			list.add(new NameIntegerPair(history.email, history.getCount(recordType)));
		}
		
		if (withCountOnly)
			Collections.sort(list);
		
		// Grap the largest Recipient
		if (count > list.size())
			count	= list.size();
		
		ArrayList			finalList		= new ArrayList(count);
		NameIntegerPair		nip;
		
		// Because count was clamped, list.size() - count is at least 0, so the loop never reads
		// before the first element.
		for (int i = list.size()-1; i >= list.size()-count; i--) {
			nip		= (NameIntegerPair)list.get(i);
			finalList.add((RecipientHistory)mailRecipients.get(nip.getName()));
		}
		
		return finalList;
	}
	
	public int getTotalNegatives() {
		return totalNegatives;
	}
	
	public void incGoodCount() {
		totalGoodCount++;
	}

	public void incPossibleSpamCount() {
		totalPossibleSpamCount++;
	}
	
	public void incSpamCount() {
		totalSpamCount++;
	}	
	
	/**
	 * Replaces every table and history with a new empty one, zeroes the counters and stamps
	 * reportCreationTime with the current time.
	 */
	public void initializeData() {
		//========================================================================
	    // Keep the intial value high so that the hashtables do not grow
	    //========================================================================
		bodyFilterScores = new Hashtable(503);
		subjectFilterScores = new Hashtable(307);
		headerFilterScores = new Hashtable(23);
		senderFilterScores = new Hashtable(23);
		blackListedIPScores = new Hashtable(23);
		whiteListedIPScores = new Hashtable(23);
		scoreDistribution = new Hashtable(103);
		scoreHistory = new Vector();
		mailRecipients = new Hashtable(599);
		attachmentFilterScores = new Hashtable(11);
		spammersIP = new Hashtable(1009);
		hourlyCountHistory =  new Vector(1500, 200);
		rblFilter = new Hashtable(7);
		mxRecordFilter = new Hashtable(3);
		customFilter = new Hashtable(11);
		
		// Must set it to null so that the initializers below create them again
		fiveMinuteHistory	= null;
		scoreRecords		= null;
		
		initializeScoreRecords();
		initializeFiveMinuteSlots();
		
		// For maxScore and minScore we must start at zero.
		maxScore = 0;
		minScore = 0;
		
		totalSpamCount = 0;
		totalPossibleSpamCount = 0;
		totalGoodCount = 0;
		totalNegatives = 0;
		
		reportCreationTime	= System.currentTimeMillis();
	}
	
	/**
	 * If the array is null then create
	 *
	 */
	protected void initializeFiveMinuteSlots() {
		if (fiveMinuteHistory != null)
			return;
		
		// Each slot gets its own holder, so later incCount and getter calls never meet a null
		// element.
		fiveMinuteHistory	= new MessageCountHolder[FIVE_MINUTE_SLOTS];
		for (int i = 0; i < FIVE_MINUTE_SLOTS; i++)
			fiveMinuteHistory[i] = new MessageCountHolder();
	}

	
	
	/**
	 * Initialize the scoreRecords to keep a distribution of the scores
	 * for the day
	 *
	 */
	protected void initializeScoreRecords() {
		// The array is created only once; existing bucket counts are kept.
		if (scoreRecords == null)
			scoreRecords	= new int[MAX_SCORE_RECORDS];
	}
	
	//*******************************************************************************************************
	// Records the score in the daily distribution and updates the minimum, 
	// maximum, negative count and cumulative score.
	//*******************************************************************************************************
	public synchronized void setScore(int score) {
	    initializeScoreRecords();
	    // Example: a score of -4 goes to bucket 6, leaves maxScore unchanged, lowers minScore to
	    // -4 if it was higher, and adds one to totalNegatives.
	    scoreRecords[calculateScoreRecordIndex(score)]++;
	    
	    if (minScore > score)
	        minScore = score;

	    if (maxScore < score)
	        maxScore = score;
	    
	    if (score < 0)
	    	totalNegatives++;
	    
	    totalCummulativeScore += score;
	}

	/**
	 * Mail the status of the report to all the recipients. This report is part of the
	 * daily report.
	 *
	 */
	public void sendStatusEmail() {		
		// =======================================================
		// Should we be sending status emails to the Admin
		// =======================================================
		if (!AppConfig.getInstance().isStatusEmailNotification() ||
			AppConfig.getInstance().getAdminEmail().trim().length() == 0)
			return;
		
		// These symbols are the substitutions TGlob.includeFile applies to the StatusEmail.txt
		// template below.
		Hashtable		symbols				= new Hashtable(11);
		String			fileName			= AppConfig.getConfigPath() + "StatusEmail.txt";
		
		File			file;
		String			url;
		String			html;
		

		// ======================================================
		// The following takes care of the situation where the 
		// file may not exist. Of course the file should 
		// exist. If the file does not exist then we should 
		// download it
		// ======================================================
		if (!(file = new File(fileName)).exists()) {
			// The template is fetched from the update URL only when missing locally, and it is
			// saved only when the fetch returned text.
			url	= SMFrontResourceHandler.getUpdateURL() + "StatusEmail.txt";
			if ((html	= XeamsHttpAgent.fetchUrlThroughProxy(url)) != null && html.length() > 0)
				TGlob.saveToFile(file, html);
		}

		// ======================================================
		// Set the top level stats first
		// ======================================================
		symbols.put("ProductName", SMFrontResourceHandler.getProductName());
		symbols.put("TodayTotal", "" + (getGoodCount() + getSpamCount() + getPossibleSpamCount()));
		symbols.put("TodaySpamCount", "" + getSpamCount());
		symbols.put("TodayPossibleCount", "" + getPossibleSpamCount());
		symbols.put("TodayGoodCount", "" + getGoodCount());
		
		// An empty summary means no recipient rows, which ends the method before any mail is
		// built.
		String				summary		= buildRecipientSummary();
		
		// ======================================================================
		// If no summary is sent then there is no need to send an email to the 
		// admin
		// ======================================================================
		if (summary.length() == 0) {
			LoggingFW.log(Level.INFO_INT, this, "No need to send a status email");
			return;
		}
		
		symbols.put("Summary", summary);
		
		// Create the addressing
	    String				to				= "";
		String				cc				= "";
		String				bcc				= "";
		String				from			= AppConfig.getInstance().getReportersName();

		// The admin setting can hold several addresses; each parsed address gets its own queued
		// copy below.
		String[]			toAddresses		= VelroniaMail.parseEmails(AppConfig.getInstance().getAdminEmail());

		if (toAddresses == null || toAddresses.length == 0) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to status email. Recipients' address is invalid. Value = " + AppConfig.getInstance().getAdminEmail());
			return;
		}
		
		String				body				= TGlob.includeFile(fileName, symbols);
		String				subject;
		// In multi-domain mode the subject adds the profile name, so reports of different profiles
		// carry different subjects.
		if (AppConfig.getInstance().isMultiDomain())
			subject		= SMFrontResourceHandler.getProductName() + " status report - (" + ProfileSelector.getInstance().getProfileName(profileId) + ")";
		else 
			subject		= SMFrontResourceHandler.getProductName() + " status report";

		try {
			// The message is built once with toAddresses[0], and its RFC 822 text, converted with
			// the platform default charset, is queued unchanged for each address.
			MimeMessage			mimeMessage			= VelroniaMail.sendMessage(to, body, subject, toAddresses[0], cc, bcc, from, toAddresses[0], true, false, null);
			byte[]				rawMessage			= VelroniaMail.getRfc822String(mimeMessage).getBytes();
			
			for (int i = 0; i < toAddresses.length; i++) 
				SmtpQueue.getInstance().pushInQueue(new EmailBodyBytes(rawMessage), toAddresses[i]);
			
			LoggingFW.log(Level.INFO_INT, this, "Status email was successfully queued in outbound mail directory");				

		} catch (VelroniaException e) {
			// Only VelroniaException is caught here; runtime exceptions reach the caller.
			LoggingFW.log(Level.ERROR_INT, this, "Unable to send email to queue. " + e.getMessage());
		}
	}
	
	
	//******************************************************************
	// (non-Javadoc)
	// Description of this method is available in CacheContract
	// Clears the spammers' IP addresses and the recipients list.
	//******************************************************************
	public boolean clearCache() {
		// Empties only the spammer IP and recipient tables; the filter tables, score buckets,
		// slots and totals stay. It returns false in every case.
		spammersIP.clear();
		mailRecipients.clear();
		return false;
	}
	
	/**
	 * Clears the filter tables and histories of this collector and replaces 
	 * them with small ones. 
	 *
	 */
	public void clearUncessaryData() {
		// Clearing before replacing also empties the old table objects for any code still holding
		// them. mailRecipients, spammersIP, the score buckets, the five-minute slots and the
		// totals are untouched, so recipient and volume reports still work afterwards.
		bodyFilterScores.clear();
		subjectFilterScores.clear();
		headerFilterScores.clear();
		senderFilterScores.clear();
		blackListedIPScores.clear();
		whiteListedIPScores.clear();
		scoreDistribution.clear();
		scoreHistory.clear();
		attachmentFilterScores.clear();
		hourlyCountHistory.clear();
		rblFilter.clear();
		mxRecordFilter.clear();
		customFilter.clear();
		
		bodyFilterScores = new Hashtable(3);
		subjectFilterScores = new Hashtable(3);
		headerFilterScores = new Hashtable(3);
		senderFilterScores = new Hashtable(3);
		blackListedIPScores = new Hashtable(3);
		whiteListedIPScores = new Hashtable(3);
		scoreDistribution = new Hashtable(3);
		scoreHistory = new Vector(3);
		attachmentFilterScores = new Hashtable(3);
		hourlyCountHistory =  new Vector(3, 3);
		rblFilter = new Hashtable(7);
		mxRecordFilter = new Hashtable(3);
		customFilter = new Hashtable(3);
	}
	
	public String getCacheName() {
		return "Report Collector for Profile " + profileId;
	}
	
	/**
	 * Counts entries across the tables and histories, not bytes of memory.
	 */
	public int getCacheSize() {
		return bodyFilterScores.size() + subjectFilterScores.size() + headerFilterScores.size()
		+ senderFilterScores.size() + blackListedIPScores.size() + whiteListedIPScores.size()
		+ customFilter.size() + rblFilter.size() + mxRecordFilter.size() + scoreDistribution.size()
		+ attachmentFilterScores.size() + mailRecipients.size() + spammersIP.size() 
		+ scoreHistory.size() + hourlyCountHistory.size();
	}
	
	public boolean isCacheClearable() {
		return true;
	}
	
	
	// ================================================================
	// let's read a file and load report collector object
	public static void main(String[] args) {
		// Interactive check of the score mapping: each number entered prints its bucket and the
		// score read back, so 3000 shows index 19 and score 10, and -4 shows 6 and -4. Entering x
		// ends the loop, and any other non-number makes parseInt throw.
		String		reportFile	= "";
		while (!(reportFile = TGlob.prompt("Enter index: ", "3000")).equals("x")) {
			int				value	= Integer.parseInt(reportFile);
			int				index	= ReportCollector.calculateScoreRecordIndex(value);
			System.out.println("Index = " + index + " - Reverse score = " + ReportCollector.calculateScoreFromIndex(index));
		}
		
		if (reportFile.length() > 0)
			return;
		
		reportFile	= "Reports/1_20041107.smr";
		
		File	file;
		
		if (!(file	= new File(reportFile)).exists() ) {
			System.out.println("Report file not found");
			return;
		}
		
		try {
			ReportCollector		collector	= (ReportCollector)TGlob.deserializeObjectFromFile(false, file.getAbsolutePath());
			ArrayList			oldList		= collector.calculateExHourlySummaryOld();
			ArrayList			list		= collector.calculateExHourlySummary();

			for (int i = 0; i < list.size(); i++) {
				Name3IntegersPair	p1		= (Name3IntegersPair) list.get(i);
				Name3IntegersPair	p2		= (Name3IntegersPair) oldList.get(i);
				if (p1.toString().equals(p2.toString())) {
					System.out.println("Match --------- " + p2.toString());
				}
				else
					System.out.println("No match: Old = " + p2.toString() + ", New = " + p1.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	//***************************************************************************
	// Merges the data of the given collector into this collector.
	//***************************************************************************
	public  boolean mergeCollector(ReportCollector collector) {		
		// Filter tables are summed key by key; hourlyCountHistory and scoreHistory are not merged.
		mergeFilter(collector.attachmentFilterScores, FT_ATTACHMENT);
		mergeFilter(collector.blackListedIPScores, FT_BLACKLISTIP);
		mergeFilter(collector.bodyFilterScores, FT_BODY);
		mergeFilter(collector.customFilter, FT_CUSTOMFILTER);
		mergeFilter(collector.headerFilterScores, FT_HEADER);
		mergeFilter(collector.mxRecordFilter, FT_MXRECORDFILTER);
		mergeFilter(collector.rblFilter, FT_RBLFILTER);
		mergeFilter(collector.scoreDistribution, FT_SCORE_DISTRIBUTION);
		mergeFilter(collector.senderFilterScores, FT_SENDER);
		mergeFilter(collector.spammersIP, FT_SPAMMERS_IP);
		mergeFilter(collector.subjectFilterScores, FT_SUBJECT);
		mergeFilter(collector.whiteListedIPScores, FT_WHITELISTIP);
		mergeRecipient(collector.mailRecipients);
		mergeScoreHistory(collector);
		mergeFiveMinuteSlots(collector);

		totalSpamCount 			+= collector.totalSpamCount;
		totalPossibleSpamCount 	+= collector.totalPossibleSpamCount;
		totalGoodCount 			+= collector.totalGoodCount;
		totalNegatives 			+= collector.totalNegatives;
		totalCummulativeScore 	+= collector.totalCummulativeScore;
		// Counts and sums add up, while the extremes keep the larger maximum and the smaller
		// minimum of the two collectors.
		maxScore 				= maxScore < collector.maxScore ? collector.maxScore : maxScore;
		minScore 				= minScore > collector.minScore ? collector.minScore : minScore;
		
		return true;
	}
	
	/**
	 * Adds each key's count from filterScoreOfDatabase into this collector's table of the given
	 * type; new keys take the other table's Integer as it is. Example: 2 here and 3 there gives 5.
	 * The source table must be non-null.
	 */
	protected void mergeFilter(Hashtable filterScoreOfDatabase, int filterType) {
		Hashtable		filterScoreOfMemory	= getFilterTable(filterType);
		Integer			cachedValue;
		
		if (filterScoreOfMemory == null) {
			LoggingFW.log(Level.WARN_INT, this, "An incorrect type specified for score");
			return;
		}
		

		// Now let's go thru the Cached one and merge the new ones to this
		for (Enumeration e = filterScoreOfDatabase.keys(); e.hasMoreElements();) {
			String		filterStr			= (String) e.nextElement();
			if ((cachedValue = (Integer)filterScoreOfMemory.get(filterStr)) == null) {
				// Simply add to the list because it does not exists here.
				filterScoreOfMemory.put(filterStr, filterScoreOfDatabase.get(filterStr));
			} else {
				filterScoreOfMemory.put(filterStr, new Integer(((Integer)filterScoreOfDatabase.get(filterStr)).intValue() + cachedValue.intValue()));
			}
		}
	}
	
	/**
	 * Adds the five minute slots of the given collector to the slots of this collector. 
	 * @param database Collector whose slots are added
	 */
	protected void mergeFiveMinuteSlots(ReportCollector database) {
		// If there is nothing to merge, simply return
		if (database.fiveMinuteHistory == null)
			return;

		// Both arrays are indexed up to this collector's length, so the source must have the same
		// 288 slots. The codes 1, 0 and 2 pair with the good, spam and possible getters read for
		// each slot.
		initializeFiveMinuteSlots();
		
		// Now let's go thru the Cached one and merge the new ones to this
		for (int i = 0; i < fiveMinuteHistory.length; i++) {
			fiveMinuteHistory[i].incCount(1, database.fiveMinuteHistory[i].getGoodCount());
			fiveMinuteHistory[i].incCount(0, database.fiveMinuteHistory[i].getSpamCount());
			fiveMinuteHistory[i].incCount(2, database.fiveMinuteHistory[i].getPossibleCount());
		}
	}

	

	/**
	 * Adds the counters and appends the file paths of each source recipient to the entry with the
	 * same key here, creating that entry if it is absent. Paths already present are appended again
	 * rather than deduplicated, and keys are used as stored, without lowercasing.
	 */
	protected void mergeRecipient(Hashtable recipientsOfDatabase) {
		if (recipientsOfDatabase == null) // For some reason, this can become null.
			return;
		
		if (mailRecipients == null)
			mailRecipients = new Hashtable(599);
		
		RecipientHistory	history;
		RecipientHistory	historyDatabase;
		String				email;
		
		for (Enumeration e = recipientsOfDatabase.keys(); e.hasMoreElements();) {
			email			= (String) e.nextElement();
			history			= (RecipientHistory)mailRecipients.get(email);
			historyDatabase	= (RecipientHistory)recipientsOfDatabase.get(email);
			if (history == null) {
				history	= new RecipientHistory(email);
				mailRecipients.put(email, history);
			}

			history.goodCount += historyDatabase.goodCount;
			history.possibleCount += historyDatabase.possibleCount;
			history.spamCount += historyDatabase.spamCount;
			
			history.goodFiles.addAll(historyDatabase.goodFiles);
			history.possibleSpamFiles.addAll(historyDatabase.possibleSpamFiles);
			history.spamFiles.addAll(historyDatabase.spamFiles);
		}
	}

	/**
	 * Adds bucket counts index by index; both scoreRecords arrays must exist and hold 20 buckets.
	 */
	protected void mergeScoreHistory(ReportCollector collector) {
		for (int i = 0; i < MAX_SCORE_RECORDS; i++) 
			scoreRecords[i]	+= collector.scoreRecords[i];
	}
	
	//******************************************************************
	// (non-Javadoc)
	// Description of this method is available in CacheContract
	//******************************************************************
	public String printCachedData() {
		// For every recipient, lists the three counters followed by the good, possible and spam
		// file paths, one per line; with many recipients the text grows large.
		StringBuffer		buffer			= new StringBuffer();
		Enumeration			e				= mailRecipients.keys();
		String				emailAddress;
		RecipientHistory	recipientHistory;
		
		while (e.hasMoreElements()) {
			emailAddress		= (String)e.nextElement();
			recipientHistory	= (RecipientHistory)mailRecipients.get(emailAddress);
			buffer.append("Details about: ").append(emailAddress).append(TGlob.LINE_SEP);
			buffer.append("\tGood count: ").append(recipientHistory.goodCount);
			buffer.append(", Possible count: ").append(recipientHistory.possibleCount);
			buffer.append(", Spam count: ").append(recipientHistory.spamCount).append(TGlob.LINE_SEP);
			
			// ====================================================
			// Print the details of all the good files 
			// ====================================================
			buffer.append("\tGood emails files").append(TGlob.LINE_SEP);			
			for (int i = 0; i < recipientHistory.goodFiles.size(); i++) 
				buffer.append("\t\t").append((String)recipientHistory.goodFiles.get(i)).append(TGlob.LINE_SEP);			
			
			// ====================================================
			// Print the details of all the possible junk files 
			// ====================================================
			buffer.append("\tPossible Junk files").append(TGlob.LINE_SEP);
			for (int i = 0; i < recipientHistory.possibleSpamFiles.size(); i++) 
				buffer.append("\t\t").append((String)recipientHistory.possibleSpamFiles.get(i)).append(TGlob.LINE_SEP);
			
			// ====================================================
			// Print the details of all the junk files 
			// ====================================================
			buffer.append("\tJunk emails files").append(TGlob.LINE_SEP);
			for (int i = 0; i < recipientHistory.spamFiles.size(); i++) 
				buffer.append("\t\t").append((String)recipientHistory.spamFiles.get(i)).append(TGlob.LINE_SEP);			
			
		}
		
		return buffer.toString();
	}
	
	//******************************************************************
	// (non-Javadoc)
	// Description of this method is available in CacheContract
	//******************************************************************
	public String printCachedSize() {
		// One line per table with its entry count, using CRLF line ends.
		StringBuffer	buffer	= new StringBuffer(1024);
		buffer.append("Total Body Filters = ").append(bodyFilterScores.size()).append("\r\n");
		buffer.append("Subject Filter Scores = ").append(subjectFilterScores.size()).append("\r\n");
		buffer.append("Header Filter Scores = ").append(headerFilterScores.size()).append("\r\n");
		buffer.append("Sender Filter Scores = ").append(senderFilterScores.size()).append("\r\n");
		buffer.append("Black Listed IP Scores = ").append(blackListedIPScores.size()).append("\r\n");
		buffer.append("White Listed IP Scores = ").append(whiteListedIPScores.size()).append("\r\n");
		buffer.append("Custom Filter = ").append(customFilter.size()).append("\r\n");	
		buffer.append("RBL Filter = ").append(rblFilter.size()).append("\r\n");	
		buffer.append("MX Record List = ").append(mxRecordFilter.size()).append("\r\n");
		buffer.append("Score Distribution = ").append(scoreDistribution.size()).append("\r\n");
		buffer.append("Attachement Filter Score = ").append(attachmentFilterScores.size()).append("\r\n");
		buffer.append("Mail Recipients = ").append(mailRecipients.size()).append("\r\n");
		buffer.append("Spammers IP Size = ").append(spammersIP.size()).append("\r\n");
		buffer.append("Score History = ").append(scoreHistory.size()).append("\r\n");
		buffer.append("Hourly Count History = ").append(hourlyCountHistory.size()).append("\r\n");		
		return buffer.toString();
	}
	
	
	/**
	 * Records when and from where the collector was registered, through the stack trace of a new
	 * Throwable, and hands the collector to the CacheManager; destroy undoes the registration.
	 */
	public void registerWithCacheManager() {
		// ================================================
		// Used for debugging using CacheManager
		// ================================================
		creationStack		= "This collector was registered at " + TGlob.formatDate(System.currentTimeMillis()) + "\r\n\r\n" + TGlob.getStackTrace(new Throwable());
		
	
		CacheManager.getInstance().add(this);		
	}
	
	public void removeFromCacheManager() {
		CacheManager.getInstance().remove(this);		
	}
	
	
	/**
	 * With introduction of five minute slotted history data, it is now required to read the hourly history data, if any, and 
	 * add it to the five minute history. This data has an attribute of whether or not it is for Good Mail or Junk Mail, 
	 * so the fiveMinuteHistory needs to cSatisfy that.
	 * 
	 */
	protected void translateOldHourlyToNew() {
		// The minimum and maximum timestamps are tracked only for the debug log below; 0 marks a
		// value not yet set.
		long				minTimestamp	= 0;
		long				maxTimestamp	= 0;
		int					index;
		MessageCountHolder  holder;
		
		initializeFiveMinuteSlots();
		if (hourlyCountHistory == null || hourlyCountHistory.size() == 0)
			return;
					
		// Get all the Goodness and Badness back in Five Minute holders 
		for (int i = 0; i < this.hourlyCountHistory.size(); i++) {
			HourlyCountHistory history = (HourlyCountHistory)hourlyCountHistory.get(i);				
			// Each legacy entry lands in the slot for its time of day, so entries from different
			// days fall into the same slots.
			index = this.calculateFiveMinuteIndex(history.timestamp);
			holder = fiveMinuteHistory[index];
			holder.incCount(history.msgType);

			if (history.timestamp < minTimestamp || minTimestamp == 0)
				minTimestamp = history.timestamp;
			if (history.timestamp > maxTimestamp || minTimestamp == 0)
				maxTimestamp = history.timestamp;
		}

		int pendingCount = hourlyCountHistory.size();
		// The list is emptied and replaced, so a second call finds nothing and cannot count the
		// entries twice.
		hourlyCountHistory.clear();
		hourlyCountHistory = new Vector(1);

		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(Level.DEBUG_INT, this, "Total timestamps are " + pendingCount + 
				". Min time = " + TGlob.formatDate(minTimestamp) + ", max time = " + TGlob.formatDate(maxTimestamp));
		}
	}
	
	/**
	 * Sorts the spammer pairs by NameIntegerPair's natural order and removes every address from
	 * position 200 onward, leaving at most 200 entries in spammersIP.
	 */
	public void trimCache(){
		ArrayList spammers;
		//Filtering the spammers at an index higher than 200
		
		spammers = getSpammersIP();
		NameIntegerPair spammer;		
		Collections.sort(spammers);
		for(int i=200; i<spammers.size() ; i++){
			spammer = (NameIntegerPair)spammers.get(i);
			spammersIP.remove(spammer.getName());
		}
	}

	/**
	 * Keeps a single score together with the time it was recorded. 
	 */
	class OneScore implements Serializable {
		long				timestamp;
		int					score;
	    static final long serialVersionUID = 1979868297688342870L;
	}

	/**
	 * Per-address tally in which each counter moves with its file list through the add methods and
	 * removeFile, while mergeRecipient adds counters and lists separately. As a non-static inner
	 * class, serializing it also writes the enclosing collector.
	 */
	public class RecipientHistory implements Serializable, Comparable  {
		String					email;
		int						goodCount;
		int						spamCount;
		int						possibleCount;
		Vector					spamFiles;
		Vector 					goodFiles;
		Vector					possibleSpamFiles;
	    static final long serialVersionUID = 6674137759548328144L;
		
		/**
		 * Each Vector starts with capacity 75 and grows by 75 at a time.
		 */
		public RecipientHistory(String emailAddress) {
			spamFiles			= null;
			goodFiles			= null;
			possibleSpamFiles	= null;
			email				= emailAddress;
			goodCount			= 0;
			spamCount			= 0;
			possibleCount		= 0;
			spamFiles			= new Vector(75, 75);
			goodFiles			= new Vector(75, 75);
			possibleSpamFiles	= new Vector(75, 75);
		}
		
		/**
		 * Statuses are RulesProfile constants; an unknown status adds nothing.
		 */
		public void addFile(String filePath, int status) {
			switch (status) {
			case RulesProfile.GOOD:
				addGoodFile(filePath);
				break;

			case RulesProfile.SPAM:
				addSpamFile(filePath);
				break;

			case RulesProfile.POSSIBLE_SPAM:
				addPossibleSpamFile(filePath);
				break;

			default:
				break;
			}
		}
		
		/**
		 * Creates the list if it is null, then adds the path and increments goodCount together;
		 * the other two add methods follow the same pattern.
		 */
		public void addGoodFile(String filePath) {
			if (this.goodFiles == null)
				goodFiles = new Vector(75, 75);
			
			goodFiles.add(filePath);
			goodCount++;
		}
		
		public void addPossibleSpamFile(String filePath) {
			if (this.possibleSpamFiles == null)
				this.possibleSpamFiles = new Vector(75, 75);
			
			this.possibleSpamFiles.add(filePath);
			possibleCount++;
		}
		
		public void addSpamFile(String filePath) {
			if (spamFiles == null)
				spamFiles = new Vector(75, 75);
			
			this.spamFiles.add(filePath);
			spamCount++;
		}
		
		/**
		 * Copies the counters and spam percentage into a new bean; the file lists are not
		 * included.
		 */
		public RecipientSummaryBean createSummaryBean () {
			RecipientSummaryBean 	summary			= new RecipientSummaryBean();
			summary.setEmail(email);
			summary.setGoodCount(goodCount);
			summary.setPossibleSpamCount(possibleCount);
			summary.setSpamCount(spamCount);
			summary.setPercentSpam(getSpamPercentage());
			return summary;
		}
		
		//***********************************************************************
		// The following method implements compareTo method of the Comparable
		// interface
		//***********************************************************************
		public int compareTo(Object obj) {
			// An argument that is not a RecipientHistory compares as equal.
			if (!(obj instanceof RecipientHistory))
				return 0;
			
			
			RecipientHistory		history		= (RecipientHistory) obj;
			
			// Orders by total messages, so 3 good plus 1 spam (total 4) sorts before 5 possible.
			if ( (this.goodCount + this.possibleCount + this.spamCount) < (history.goodCount + history.possibleCount + history.spamCount)) 
				return -1;
			else if ((this.goodCount + this.possibleCount + this.spamCount) > (history.goodCount + history.possibleCount + history.spamCount))
				return 1;
			else 
				return 0;
		}
		
		/**
		 * Returns -1 for an unknown record type.
		 */
		public int getCount(int recordType) {
			switch (recordType) {
			case RulesProfile.GOOD:
				return goodCount;
				
			case RulesProfile.SPAM:
				return spamCount;
				
			case RulesProfile.POSSIBLE_SPAM:
				return possibleCount;
				
			default: 
				return -1;
			}
		}
		
		/**
		 * These getters create an empty list when the field is null, so callers never receive
		 * null.
		 */
		public List					getSpamFiles() {
			if (spamFiles == null)
				spamFiles = new Vector(75, 75);
			
			return spamFiles;
		}

		public List					getGoodFiles() {
			if (goodFiles == null)
				goodFiles = new Vector(75, 75);
			return goodFiles;
		}
		
		public List					getPossibleSpamFiles() {
			if (possibleSpamFiles == null)
				possibleSpamFiles = new Vector(75, 75);

			return possibleSpamFiles;
		}

		public String getEmail() {
			return email;
		}
		
		public int getGoodCount() {
			return goodCount;
		}

		public int getPossibleCount() {
			return possibleCount;
		}
		
		public int getSpamCount() {
			return spamCount;
		}
		
		/**
		 * Integer percentage of spam among all messages: 3 spam, 1 possible and 6 good give 30.
		 * The zero check also guards the division, since a zero total implies zero spam.
		 */
		public int getSpamPercentage () {
			if (spamCount == 0)
				return 0;
			
			return (spamCount * 100) / (spamCount + possibleCount + goodCount) ;
		}
		
		/**
		 * Removes the first matching path from the chosen list and decrements that counter only on
		 * success; it returns false when the path is absent or the status is unknown.
		 */
		public boolean removeFile(String filePath, int status) {
			switch (status) {
				case RulesProfile.GOOD:
					if (getGoodFiles().remove(filePath)) {
						goodCount--;
						return true;
					}
					break;

				case RulesProfile.SPAM:
					if (getSpamFiles().remove(filePath)) {
						spamCount--;
						return true;
					}
					break;

				case RulesProfile.POSSIBLE_SPAM:
					if (getPossibleSpamFiles().remove(filePath)) {
						possibleCount--;
						return true;
					}
					break;

				default:
					return false;
			}
			
			return false;
		}
		
		/**
		 * contains compares with equals, so paths must match exactly, including case.
		 */
		public boolean searchFile (String filePath, int status) {
			switch (status) {
			case RulesProfile.GOOD:
				return getGoodFiles().contains(filePath);

			case RulesProfile.SPAM:
				return getSpamFiles().contains(filePath);

			case RulesProfile.POSSIBLE_SPAM:
				return getPossibleSpamFiles().contains(filePath);

			default:
				return false;
			}
		}
	}
}
