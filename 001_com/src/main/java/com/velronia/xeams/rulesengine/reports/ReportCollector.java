package com.velronia.xeams.rulesengine.reports;

import app.profile.ContentFetcher;
import app.profile.MailQueue;
import app.profile.MailSender;
import app.profile.ProductInfo;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.MailAttachment;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.Name3IntegersPair;
import com.velronia.xeams.bean.NameIntegerPair;
import com.velronia.xeams.bean.RecipientSummaryBean;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ConnectorRegistry;
import com.velronia.xeams.defaults.DefaultColors;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRegistry;
import com.velronia.xeams.webfront.servlet.ImageController;

import app.common.Base64Encoder;
import app.common.CacheManager;
import app.common.CommonUtils;

import db.ConnectionPool;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import stats.ScoreDatabase;

/**
 * <p>Collects information of the messages analyzed by the filter and allows
 * for viewing reports related to it.</p>
 */
public class ReportCollector implements CacheContract, Serializable{

	/* This field is used to ensure that the serializable field is compatible */
	static final long serialVersionUID				= -7065724738626193677L;
	
	/* Useful for reporting, this variable holds the ID of the profile which
	 * this collector is serving */
	int profileId;
	
	/* Records where the creation of this object originated */
	String creationStack 							= null;
	
	Hashtable<String, Integer> bodyFilterScores 	= null;
	Hashtable<String, Integer> subjectFilterScores 	= null;
	Hashtable<String, Integer> headerFilterScores 	= null;
	Hashtable<String, Integer> senderFilterScores 	= null;
	Hashtable<String, Integer> blackListedIPScores 	= null;
	Hashtable<String, Integer> whiteListedIPScores 	= null;
	
	Hashtable<String, Integer> customFilter		 	= null;
	Hashtable<String, Integer> rblFilter		 	= null;
	Hashtable<String, Integer> mxRecordFilter	 	= null;
	
	Hashtable<String, Integer> scoreDistribution 		= null;
	
	Hashtable<String, Integer> attachmentFilterScores = null;
	
	Hashtable<String, RecipientHistory> mailRecipients	= null;
	
	/* The following collector holds information about all the spammers that we have considered to
	 * filter/blocked. The IP address is stored here as the key and spam count as the value*/
	Hashtable<String, Integer> spammersIP			= null;  
	
	int[] scoreRecords							= null;

	/* The following collection maintains the history of scores */
	Vector<OneScore> scoreHistory					= null;
	
	/* Timestamps and message types waiting to be added to the fiveMinuteHistory */
	Vector<HourlyCountHistory> hourlyCountHistory			= null;
	
	MessageCountHolder[] fiveMinuteHistory	= null;
	long reportCreationTime 				= 0L;
	int totalSpamCount 						= 0; 
	int totalPossibleSpamCount 				= 0;
	int totalGoodCount 						= 0;
	int totalNegatives 						= 0;
	int maxScore 							= 0;
	int minScore 							= 0;
	
	long totalCummulativeScore				= 0;
	
	/**
	 * <p>This method constructs the collector for the supplied profile.</p>
	 * 
	 * @param profileId of the profile for which this collector is serving
	 */
	public ReportCollector(int profileId){
		// Tables and arrays are built before the collector is registered with the cache manager,
		// because the manager may query sizes through getCacheSize.
		initialize();
		this.profileId = profileId;
		registerWithCacheManager();
	}
	
	/** 
	 * This method removes the collector from the cache manager.
	 */
	public void dispose(){
		removeFromCacheManager();
	}
	
	public List<String> getGoodRecipientEmails(){
		List<String> goodRecipients = listRecipients(0, null);
		return goodRecipients;
	}
	
	public List<String> listRecipients(int count, String domain){
		if (mailRecipients == null){
			return new ArrayList<String>();
		}
		List<String> recipients = new ArrayList<String>(mailRecipients.size());
		
		/* Build the list first */
		for (RecipientHistory history : mailRecipients.values()){
			// A recipient is listed only when its good count is strictly greater than count, so 0
			// means at least one good message. The domain is matched as a case-sensitive suffix
			// against the lowercased addresses.
			if (history.getGoodCount() > count){
				if (domain == null || domain.length() <= 0)
					recipients.add(history.getEmail());
				else if (history.getEmail().endsWith(domain))
					recipients.add(history.getEmail());
			}
		}
		
		Collections.sort(recipients);
		return recipients;
	}
	
	/**
	 * <p>Returns the average score with which the messages
	 * were received.</p>
	 * @return an integer with average score
	 */
	public final int getAverageScore() {
		
		// The three message counters are kept apart from the score total. With no messages
		// counted, 0 is returned so the division below cannot hit zero.
		if ((totalGoodCount + totalPossibleSpamCount + totalSpamCount) == 0){
			return 0;
		}
		
		// This is long division cast to int, so the result truncates toward zero. A total of -7
		// over 2 messages gives -3.
		return (int)(totalCummulativeScore / (totalGoodCount + totalPossibleSpamCount + totalSpamCount));
	}
	
	/**
	 * <p>Increments the count of the supplied score in the table
	 * of the given rule type.</p>
	 */
	public final void incrementScore(String score, int type){
		Hashtable table = getScoreTable(type);
		if (table == null){
			LoggingFW.log(30000, this, "An incorrect type specified for score");
			return;
		}
		Integer count = (Integer)table.get(score);
		if (count == null){
			table.put(score, new Integer(1));
		}
		else {
			table.put(score, new Integer(count.intValue() + 1));
		}
	}
	
	/**
	 * <p>Use this method to accumulate number of good, possibly spam,
	 * or spam messages. Specify the type of the message that is being
	 * analyzed in the parameter.</p>
	 * 
	 * @param msgType Type of the message: 0 for spam, 1 for good
	 * 		and 2 for possible spam
	 */
	public final void recordMessage(int msgType){
		
		Connection con = null;
		
		try {
			// If no connection can be obtained, the message is still counted in its five-minute
			// bucket and the database write is skipped.
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			ensureHistoryAllocated();
			fiveMinuteHistory[fiveMinuteIndex(System.currentTimeMillis())].increment(msgType);
			return;
		}
		
		try{
			ScoreDatabase.getInstance().recordMessage(con, msgType, profileId);
		}
		catch (Exception e){
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		finally {
			// The connection goes back to the pool whether or not the database write succeeded.
			ConnectionPool.getInstance().releaseConnection(con);
		}
		
		// The local five-minute count is always updated, even when the database write failed.
		ensureHistoryAllocated();
		fiveMinuteHistory[fiveMinuteIndex(System.currentTimeMillis())].increment(msgType);
	}
	
	/**
	 * Keys are stored in lower case, and every lookup lowercases its argument the same way. The
	 * history is stored even when messageType is not 0, 1 or 2, in which case no file is added.
	 */
	private void addRecipientFile(String recipientEmail, int messageType, String fileName){
		
		if (recipientEmail == null || recipientEmail.trim().length() == 0)
			return;
		
		/* Allocate the table */
		if (mailRecipients == null)
			mailRecipients = new Hashtable<String, RecipientHistory>(599);
		
		recipientEmail = recipientEmail.toLowerCase();
		
		/* See if the record already exists */
		RecipientHistory history = mailRecipients.get(recipientEmail);
		
		/* If history is not found then create a new one */
		if (history == null){
			history = new RecipientHistory(recipientEmail);
		}
		
		/* Add the file information */
		if (messageType == 1)
			history.addGoodFile(fileName);
		else if (messageType == 0)
			history.addSpamFile(fileName);
		else if (messageType == 2)
			history.addPossibleSpamFile(fileName);
		
		/* now add it to the hashtable again in case it was replaced or a new entry one */
		mailRecipients.put(recipientEmail, history);
	}
	
	public final void moveRecipientFile(String recipientEmail, String fileName, int srcType, int dstType){
		
		if (recipientEmail == null || recipientEmail.trim().length() == 0)
			return;
		
		/* Allocate the table */
		if (mailRecipients == null)
			mailRecipients = new Hashtable<String, RecipientHistory>(599);
		
		recipientEmail = recipientEmail.toLowerCase();
		
		/* See if the record already exists */
		RecipientHistory history = (RecipientHistory)mailRecipients.get(recipientEmail);
		
		/* Nothing to move if history is not found */
		if (history == null){
			return;
		}
		
		// The file is added to the destination only if it was found in the source list. If dstType
		// is not 0, 1 or 2, the file is removed and not added anywhere.
		if (history.removeFile(fileName, srcType)){
			history.addFile(fileName, dstType);
		}
	}
	
	public final void addRecipientFilesFromList(List list, int messageType, String fileName){
		
		if (list == null || list.size() == 0)
			return;
		String eachRcpt = null;
		for (int i = 0; i < list.size(); i++){
			eachRcpt = (String)list.get(i);
			if (eachRcpt == null)
				continue;
			addRecipientFile(eachRcpt, messageType, fileName);
		}
	}
	
	public final void addRecipientFilesFromArray(String[] array, int messageType, String fileName){
		
		if (array == null)
			return;
		for (int i = 0; i < array.length; i++)
			addRecipientFile(array[i], messageType, fileName);
	}

	/**
	 * <p>Increment the spam count of the supplied IP address.</p>
	 */
	public final void incrementSpammerIp(String ip){
		
		Integer count = null;
		
		// spammersIP is created in initialize. A null ip throws NullPointerException because
		// Hashtable rejects null keys.
		count = (Integer)spammersIP.get(ip);
		
		if (count == null)
			count = new Integer(1);
		else
			count = new Integer(count.intValue() + 1);
		
		spammersIP.put(ip, count);
	}
	
	/**
	 * <p>Builds the HTML table rows of the top recipients for the status email.</p>
	 */
	private String buildSummaryTable(){
		
		StringBuffer sb = new StringBuffer(4096);
		
		String bgcolor = "bgcolor=\"#EEEEEE\"";
		String rowOddColor = "bgcolor=\"#FFFFFF\"";
		
		/* Get the top 20 records */
		List recordCollector = getTopRecipients(true, 0, 20);
		for (int i = 0; i < recordCollector.size(); i++){
			
			RecipientHistory history = (RecipientHistory)recordCollector.get(i);
			
			if (history == null){
				LoggingFW.log(30000, this, "History record is null. This should not have happended.");
				continue;
			}
			
			// Rows alternate colour, starting with grey at index 0.
			String rowColor = (i%2 == 0) ? bgcolor : rowOddColor;
			
			sb.append("<tr ").append(rowColor).append(">").append(CommonUtils.LINE_SEP);
			sb.append("<td>").append(history.email).append("</td>").append(CommonUtils.LINE_SEP);
			sb.append("<td>").append(history.spamCount).append("</td>").append(CommonUtils.LINE_SEP);
			sb.append("<td>").append(history.possibleCount).append("</td>").append(CommonUtils.LINE_SEP);
			sb.append("<td>").append(history.goodCount).append("</td>").append(CommonUtils.LINE_SEP);
			sb.append("<td>").append(history.getSpamPercent()).append("</td>").append(CommonUtils.LINE_SEP);
			
			sb.append(CommonUtils.LINE_SEP);
			sb.append("</tr>").append(CommonUtils.LINE_SEP);
		}
		
		return sb.toString();
	}
	
	/**
	 * <p>Returns the good, spam and possible spam counts of each hour of the day,
	 * starting with 12 AM.</p>
	 */
	public final ArrayList<Name3IntegersPair> getHourlyGoodSpamCounts(){
		
		long minTime = 0L;
		long maxTime = 0L;
		
		ensureHistoryAllocated();
		
		/* This Vector has the timeInMillis and message type so traverse through
		 * the vector and add its count to the fiveMinuteHistory array */
		if (hourlyCountHistory != null && hourlyCountHistory.size() != 0){
			// Pending timestamps are added into their buckets once, here. The vector is then
			// replaced, so a later call does not count them again.
			for (int i = 0; i < hourlyCountHistory.size(); i++){
				HourlyCountHistory timeCount = (HourlyCountHistory)hourlyCountHistory.get(i);
				
				/* Add the count to our collection */
				fiveMinuteHistory[fiveMinuteIndex(timeCount.timestamp)].increment(timeCount.msgType);
				
				if (timeCount.timestamp < minTime || minTime == 0)
					minTime = timeCount.timestamp;
				if (timeCount.timestamp > maxTime || minTime == 0)
					maxTime = timeCount.timestamp;
			}
			
			/* Clear the collection */
			int pendingCount = hourlyCountHistory.size();
			hourlyCountHistory.clear();
			hourlyCountHistory = new Vector<HourlyCountHistory>(1);
			
			if (LoggingFW.isDebugEnabled(this))
				LoggingFW.log(10000, this, "Total timestamps are " + pendingCount
					+ ". Min time = " + CommonUtils.formatDate(minTime) 
					+ ", max time = " + CommonUtils.formatDate(maxTime));
		}
		
		ArrayList<Name3IntegersPair> hourlyTotals = new ArrayList<Name3IntegersPair>(24);
		Name3IntegersPair namePair = null;
		
		for (int i = 0; i < 24; i++){
			if (i < 12){
				// Hour 0 is labelled "12 AM", hours 1 to 11 keep their number, hour 12 becomes "12
				// PM", and hour 13 becomes "1 PM".
				namePair = new Name3IntegersPair(((i==0?12:i) + " AM"));
				hourlyTotals.add(namePair);
			}
			else {
				namePair = new Name3IntegersPair((i - 12 == 0?12:i - 12) + " PM");
				hourlyTotals.add(namePair);
			}
		}
		
		int counter = 0;
		
		// Each hour takes 12 consecutive five-minute buckets, so 24 x 12 walks all 288 buckets in
		// order. Bucket 157 falls in hour 13, labelled "1 PM".
		for (int i = 0; i < 24; i++){
			
			for (int j = 1; j <= 12; j++){
				MessageCountHolder counts = fiveMinuteHistory[counter++];
				namePair = hourlyTotals.get(i);
				namePair.incGoodBy(counts.getGoodCount());
				namePair.incSpamBy(counts.getSpamCount());
				namePair.incPossibleSpamBy(counts.getPossibleSpamCount());
			}
		}
		
		return hourlyTotals;
	}
	
	/**
	 * <p>Given the formatTime, this method returns the index at which the result of the
	 * message should be accumulated in the fiveMinuteHistory array.</p>
	 * 
	 * @param formatedTime time in millisecond for which to determine index
	 */
	private int fiveMinuteIndex(long formatedTime){
		// The result is a bucket of 0 to 287, one for every five minutes of the day: the
		// milliseconds since midnight are turned into seconds and divided by 300. For example,
		// 13:07 is 47220 seconds past midnight, and 47220 / 300 gives bucket 157.
		long millisFromMidnight = 
				formatedTime - (CommonUtils.calculateMidnightTime(formatedTime));
		long minutesFromMidnight = millisFromMidnight / 1000 ; 
		int index = (int)minutesFromMidnight/300;
		
		// An index past the last bucket is logged and its count goes into bucket 0, so the caller
		// never indexes outside the 288-element array.
		if (index > 287){
			LoggingFW.log(40000, this, 
					"Index returned by calculateFiveMinute is greater than 287, " +
					"which indicates a programming error.");
			return 0;
		}
		return index;
	}
	
	/**
	 * <p>Returns the total number of messages of each hour of the day,
	 * starting with 12 AM.</p>
	 */
	public final ArrayList<NameIntegerPair> getHourlyTotals(){
		
		ArrayList<NameIntegerPair> hourlyTotals = new ArrayList<NameIntegerPair>(24);
		NameIntegerPair namePair = null;
		for (int i = 0; i < 24; i++){
			if (i < 12){
				namePair = new NameIntegerPair(((i==0?12:i) + " AM"), 0);
				hourlyTotals.add(namePair);
			}
			else {
				namePair = new NameIntegerPair((i - 12 == 0?12:i - 12) + " PM", 0);
				hourlyTotals.add(namePair);
			}
		}
		
		// This reads only the buckets and does not drain hourlyCountHistory, so pending timestamps
		// appear here only after getHourlyGoodSpamCounts has run.
		ensureHistoryAllocated();
		int counter = 0;
		
		for (int i = 0; i < 24; i++){
			
			int hourTotal = 0;
			for (int j = 1; j <= 12; j++){
				MessageCountHolder counts = fiveMinuteHistory[counter++];
				hourTotal += counts.getGoodCount() + counts.getPossibleSpamCount() + counts.getSpamCount();
				namePair = hourlyTotals.get(i);
				// The running total is written after every bucket. The value that stays is the sum
				// after the twelfth bucket of the hour.
				namePair.setValue(hourTotal);
			}
		}
		
		return hourlyTotals;
	}
	
	/** 
	 * <p>Returns the score table of the given rule type.</p>
	 * @return hash table holding the score for the passed in type, or null
	 * 		if the type is unknown
	 * @param type of the rule for which to retrieve score
	 */
	private Hashtable getScoreTable(int type){

		/* These may be null, so allocate them */
		if (attachmentFilterScores == null)
			attachmentFilterScores = new Hashtable<String, Integer>(11);
		
		if (spammersIP == null)
			spammersIP = new Hashtable<String, Integer>(1009);
		
		// These type codes are shared with mergeFrom and incrementScore. Type 12 maps to the
		// spammer IP table, and any code not listed returns null.
		switch(type){
			case 11:
				return attachmentFilterScores;
			
			case 5:
				return blackListedIPScores;
			
			case 7:
				return customFilter;
			
			case 1:
				return bodyFilterScores;
			
			case 2:
				return headerFilterScores;
			
			case 3:
				return senderFilterScores;
			
			case 4:
				return subjectFilterScores;
			
			case 9:
				return mxRecordFilter;
			
			case 8:
				return rblFilter;
			
			case 10:
				return scoreDistribution;
			
			case 12:
				return spammersIP;
			
			case 6:
				return whiteListedIPScores;
		}
		
		return null;
	}
	
	@Override
	public String getCreationStack() {
		if (creationStack == null)
			return "";
		return creationStack;
	}
	
	public final int countFilesForUser(String email, int type){
		User user = UserRegistry.getInstance().getUser(email);
		if (user == null)
			return countFiles(email, type);
		else {
			String[] associatedEmails = user.getAssociatedEmails();
			boolean originalEmailFound = false;
			int fileCount = 0;
			// Every associated address is counted. The address that was asked for is added on its
			// own only when it is not among them, compared without case, so it is never counted
			// twice.
			for (int i = 0; i < associatedEmails.length; i++){
				if (associatedEmails[i].equalsIgnoreCase(email))
					originalEmailFound = true;
				fileCount += countFiles(associatedEmails[i], type);
			}
			if (! originalEmailFound)
				fileCount += countFiles(email, type);
			
			return fileCount;
		}
	}
	
	private int countFiles(String emailId, int type){
		if (emailId == null || emailId.trim().length() == 0)
			return 0;
		
		/* Allocate the table */
		if (mailRecipients == null)
			mailRecipients = new Hashtable<String, RecipientHistory>(599);
		
		emailId = emailId.toLowerCase();
		
		/* See if the record already exists */
		RecipientHistory history = (RecipientHistory)mailRecipients.get(emailId);
		
		/* No files if history is not found */
		if (history == null){
			return 0;
		}
		
		/* Count the files of the requested type */
		if (type == 1)
			return history.getGoodFiles().size();
		else if (type == 0)
			return history.getSpamFiles().size();
		else if (type == 2)
			return history.getPossibleSpamFiles().size();
		else 
			return 0;
	}
	
	/**
	 * The iterator walks the recipient's live Vector, so changing that list while iterating throws
	 * ConcurrentModificationException. Null is returned for a blank address, an unknown recipient,
	 * or a type other than 0, 1 or 2.
	 */
	public final Iterator<String> getFileIterator(String recipientEmail, int messageType){
		
		if (recipientEmail == null || recipientEmail.trim().length() == 0)
			return null;
		
		/* Allocate the table */
		if (mailRecipients == null)
			mailRecipients = new Hashtable<String, RecipientHistory>(599);
		
		recipientEmail = recipientEmail.toLowerCase();
		
		/* See if the record already exists */
		RecipientHistory history = (RecipientHistory)mailRecipients.get(recipientEmail);
		
		/* No files if history is not found */
		if (history == null){
			return null;
		}
		
		/* Return the files of the requested type */
		if (messageType == 1)
			return history.getGoodFiles().iterator();
		else if (messageType == 0)
			return history.getSpamFiles().iterator();
		else if (messageType == 2)
			return history.getPossibleSpamFiles().iterator();
		else 
			return null;
	}
	
	public final int getTotalGoodCount() {
		return totalGoodCount;
	}
	
	/**
	 * <p>Returns the highest score that is encountered by this collector.</p>
	 */
	public final int getMaxScore(){
		return maxScore;
	}
	
	public final List<RecipientHistory> getRecipientHistories(){
		
		// The list is sorted by RecipientHistory.compareTo, which orders by ascending total
		// message count.
		ArrayList<RecipientHistory> recordCollector = new ArrayList<RecipientHistory>(mailRecipients.size());
		recordCollector.addAll(mailRecipients.values());
		Collections.sort(recordCollector);
		return recordCollector;
	}
	
	/**
	 * <p>Returns the lowest score a message was given by the filter.</p>
	 */
	public final int getMinScore(){
		return minScore;
	}
	
	public final int getTotalPossibleSpamCount() {
		return totalPossibleSpamCount;
	}
	
	/**
	 * <p>Returns ID of the profile for which this collector is collecting
	 * the report.</p>
	 */
	public final int getProfileId(){
		return profileId;
	}
	
	/**
	 * <p>Returns list of score elements without actually recording the current
	 * report to the database.</p>
	 * 
	 * @param type of the score record to retrieve, e.g. body filter
	 */
	public final ArrayList<NameIntegerPair> getScoreEntries(int type) throws InvalidInputException{
			
		// The entries come out in Hashtable key order, which is unspecified. Callers that need an
		// order must sort the list themselves.
		Hashtable tbl = getScoreTable(type);
		ArrayList<NameIntegerPair> scoreQueue = new ArrayList<NameIntegerPair>(200);
			
		if (tbl == null)
			throw new InvalidInputException(type + " is not a valid type of score");

		Enumeration en = tbl.keys();
			
		while (en.hasMoreElements()){
			
			String filter = ((String)en.nextElement());
			Integer count = (Integer)tbl.get(filter);
			
			if (count == null){
				count = new Integer(0);
			}
			scoreQueue.add(new NameIntegerPair(filter, count.intValue()));	
			count = null;
		}

		return scoreQueue;
	}
	
	/**
	 * <p>Returns the number of score records that are known to
	 * this collector.</p>
	 * 
	 * @param type of the rule for which score count will be determined
	 * @return number of scores, or -1 if the type is unknown
	 */
	public final int getScoreCount(int type){
		
		Hashtable tbl = getScoreTable(type);
	
		// Returns -1 only for an unknown type code. A known but empty table returns 0.
		if (tbl == null)
			return -1;
	
		return tbl.size();
	}
	
	public final long getReportCreationTime(){
		return reportCreationTime;
	}
	
	public final int getTotalSpamCount() {
		return totalSpamCount;
	}
	
	public final ArrayList<NameIntegerPair> getSpammerIpEntries(){
		
		if (spammersIP == null)
			spammersIP = new Hashtable<String, Integer>(1009);
		
		ArrayList<NameIntegerPair> scoreQueue = new ArrayList<NameIntegerPair>(spammersIP.size());
		
		Enumeration enumer = spammersIP.keys();
		while (enumer.hasMoreElements()){
			String key = (String)enumer.nextElement();
			Integer count = (Integer)spammersIP.get(key);
			
			if (count == null)
				count = new Integer(0);
			
			scoreQueue.add(new NameIntegerPair(key, count.intValue()));
		}
		return scoreQueue;
	}
	
	/**
	 * <p>Returns the recipients with the highest spam counts, highest first.
	 * ascendingOrder and startIndex are not used.</p>
	 */
	public final List<RecipientHistory> getTopRecipients(
					boolean ascendingOrder, int startIndex, int numberOfItems){
			
		/* Make the sorted collection */
		List<NameIntegerPair> sortedRecords = new ArrayList<NameIntegerPair>(200);
		
		/* compile the records */
		for (RecipientHistory history : mailRecipients.values())
			sortedRecords.add(new NameIntegerPair(history.email, history.getCount(0)));
		
		/* Sort it */
		Collections.sort(sortedRecords);
		
		/* If there are fewer records than requested then return all of them */
		if (numberOfItems > sortedRecords.size())
			numberOfItems = sortedRecords.size();
		
		/* The arraylist to return back to front end */
		List<RecipientHistory> sort20 = new ArrayList<RecipientHistory>(numberOfItems);
		
		/* Walk backwards from the last record of the sorted list */
		for (int x = sortedRecords.size() - 1; x >= (sortedRecords.size() - numberOfItems); x--){
			NameIntegerPair sorted = (NameIntegerPair)sortedRecords.get(x);
			sort20.add(mailRecipients.get(sorted.getName()));
		}
		return sort20;
	}
	
	public final int getTotalNegatives(){
		return totalNegatives;
	}
	
	/**
	 * <p>Increments the good message count by one.</p>
	 */
	public final void incrementGoodCount(){
		++totalGoodCount;
	}
	
	/**
	 * <p>Increments the count of the possibly spam messages by one.</p>
	 */
	public final void incrementPossibleSpamCount(){
		++totalPossibleSpamCount;
	}
	
	/**
	 * <p>Increments the total spam message count by one.</p>
	 */
	public final void incrementSpamCount(){
		++totalSpamCount;
	}
	
	public final void initialize(){
		bodyFilterScores 			= new Hashtable<String, Integer>(503);
		subjectFilterScores 		= new Hashtable<String, Integer>(307);
		headerFilterScores 			= new Hashtable<String, Integer>(23);
		senderFilterScores 			= new Hashtable<String, Integer>(23);
		blackListedIPScores 		= new Hashtable<String, Integer>(23);
		whiteListedIPScores 		= new Hashtable<String, Integer>(23);
		scoreDistribution 			= new Hashtable<String, Integer>(103);
		scoreHistory				= new Vector<OneScore>();
		mailRecipients				= new Hashtable<String, RecipientHistory>(599);
		
		attachmentFilterScores 		= new Hashtable<String, Integer>(11);
		spammersIP					= new Hashtable<String, Integer>(1009);
		
		hourlyCountHistory			= new Vector<HourlyCountHistory>(1500, 200);
		
		rblFilter					= new Hashtable<String, Integer>(7);
		mxRecordFilter				= new Hashtable<String, Integer>(3);
		customFilter 				= new Hashtable<String, Integer>(11);
		
		// Both arrays are set to null first so the ensure methods below build new ones. Without
		// this, old bucket counts would carry over after a re-initialize.
		fiveMinuteHistory			= null;
		scoreRecords				= null;
		
		ensureScoreRecordsAllocated();
		ensureHistoryAllocated();
		
		maxScore 					= 0;
		minScore 					= 0;
		totalSpamCount 				= 0;
		totalPossibleSpamCount 		= 0;
		totalGoodCount 				= 0;
		totalNegatives 				= 0;
		reportCreationTime 			= System.currentTimeMillis();
	}
	
	private void ensureHistoryAllocated(){
		
		if (fiveMinuteHistory != null)
			return;
		
		fiveMinuteHistory	= new MessageCountHolder[288];
		for (int i = 0; i < fiveMinuteHistory.length; i++){
			fiveMinuteHistory[i] = new MessageCountHolder();
		}
	}
	
	private void ensureScoreRecordsAllocated(){
		if (scoreRecords == null)
			scoreRecords = new int[20];
	}
	
	/**
	 * This is synchronized, so concurrent callers cannot lose bucket increments or the min, max
	 * and running-total updates. The score is added to totalCummulativeScore, which
	 * getAverageScore divides by the message counters.
	 */
	public final synchronized void recordScore(int score){
		
		/* check to see if the scoreRecords have been allocated */
		ensureScoreRecordsAllocated();
		
		// Scores fall into 20 buckets. Any score of -10 or lower goes to bucket 0. A score of 9 or
		// higher goes to bucket 19. A score in between goes to score + 10, so 0 goes to bucket 10
		// and 5 goes to bucket 15.
		int scoreIndex = (score >= 10) ? 19 :
							(score < -10) ? 0 : (score + 10);
		scoreRecords[scoreIndex]++;
		
		if (minScore > score)
			minScore = score; 
		if (maxScore < score)								
			maxScore = score;
		if (score < 0) 
			totalNegatives++;
		
		totalCummulativeScore += score;
	}
	
	private static boolean isInlineImageEnabled(){
		String imagesInline = System.getProperty("use.inline.image.attachments", "false");
		return imagesInline.equals("true");
	}
	
	public final void sendStatusEmail(){
		
		// Nothing is sent when notifications are off or no admin address is configured.
		if (AppConfig.getInstance().isStatusEmailNotification() == false || 
				AppConfig.getInstance().getAdminEmail().trim().length() == 0)
			return;
		
		Hashtable h = new Hashtable(11);
		String emailTemplate = AppConfig.getConfigPath() + "StatusEmail.html";
		
		/* See if this file is present in the config directory */
		File file = new File(emailTemplate);
		// A missing template is fetched once and saved into the config directory. If the fetch
		// returns nothing, includeFile below still reads the missing path, and any exception it
		// throws is logged in the catch.
		if (file.exists() == false){
			String remoteFile = ProductInfo.getTemplateBaseUrl() + "StatusEmail.html";
			String fromNet = ContentFetcher.fetchText(remoteFile);
			if (fromNet != null && fromNet.length() > 0){
				CommonUtils.saveToFile(file, fromNet);
			}
		}
		
		/* The first thing is to add the branding message */
		h.put("ProductName", ProductInfo.getProductName());
		h.put("TodayTotal", "" + (this.totalGoodCount + this.totalSpamCount + this.totalPossibleSpamCount) );
		h.put("TodaySpamCount", "" + this.totalSpamCount );
		h.put("TodayPossibleCount", "" + this.totalPossibleSpamCount );
		h.put("TodayGoodCount", "" + this.totalGoodCount);
		
		/* Next thig is to build the summary table */
		String summary = buildSummaryTable();
		
		if (summary.length() == 0){
			LoggingFW.log(20000, this, "No need to send a status email");
			return;
		}
		
		h.put("Summary", summary);
		
		/* Get the email addresses to send it to */
		String[] emailAddresses = 
				MailSender.parseAddresses(AppConfig.getInstance().getAdminEmail());
		
		if (emailAddresses == null || emailAddresses.length == 0){
			LoggingFW.log(40000, this, "Unable to status email. Recipients' address is invalid. Value = " 
					+ AppConfig.getInstance().getAdminEmail());
			return;
		}
		
		/* do the building pie chart part */
		ByteArrayOutputStream baosGraph = new ByteArrayOutputStream();
		Color[] graphColors = new Color[3];
		graphColors[0] = DefaultColors.getInstance().getGoodColor();
		graphColors[1] = DefaultColors.getInstance().getGreyColor();
		graphColors[2] = DefaultColors.getInstance().getJunkColor();
		
		List<MailAttachment> lstAttachments = null;
		
		boolean success = ImageController.drawPieChart(
			graphColors,
			"Good", "Possible Junk", "Junk", 
			totalGoodCount, totalPossibleSpamCount, totalSpamCount,
			200, "", baosGraph);
		
		if (success){
			
			// The property is read on every call. Only the exact lowercase string "true" turns on
			// base64 data URIs, and in that mode no attachments are built.
			if (isInlineImageEnabled()){
				char[] encodedContent = Base64Encoder.encode(baosGraph.toByteArray());
				h.put("GraphSource", "data:image/png;base64," + new String(encodedContent));
			}
			else {
				// The "cid:" value put into the template must equal the attachment's content id.
				// Otherwise the mail client cannot resolve the image.
				String contentId = "part1.top.header";
				lstAttachments = new ArrayList<MailAttachment>();
				MailAttachment attachment = new MailAttachment();
				attachment.setContentId(contentId);
				attachment.setData(baosGraph.toByteArray());
				attachment.setContentType("image/png");
				attachment.setFileName("headerLogo");
				h.put("GraphSource", "cid:" + contentId);
				lstAttachments.add(attachment);
			}
		}
		else {
			h.put("GraphSource", "");
		}
		
		File imgLogo = new File(AppConfig.getImagePath(), "sls.jpg");
		if (imgLogo.exists()){
			try {
				byte[] smallLogo = 
					CommonUtils.readFileToBytes(imgLogo);
				if (isInlineImageEnabled()){
					char[] encodedContent = Base64Encoder.encode(smallLogo);
					h.put("LogoSource", "data:image/jpg;base64," + new String(encodedContent));
				}
				else {
					String contentId = "part2.top.graph";
					if (lstAttachments == null)
						lstAttachments = new ArrayList<MailAttachment>();
					MailAttachment attachment = new MailAttachment();
					attachment.setContentId(contentId);
					attachment.setData(smallLogo);
					attachment.setContentType("image/jpg");
					attachment.setFileName("distributionGraph");
					h.put("LogoSource", "cid:" + contentId);
					lstAttachments.add(attachment);
				}
			} catch (IOException e) {
				h.put("LogoSource", "");
			}
		}
		else
			h.put("LogoSource", "");
		
		try {
			
			String emailSubject = "";
			
			if (AppConfig.getInstance().isMultiDomain())
				emailSubject = ProductInfo.getProductName() + " status report - (" 
					+ ConnectorRegistry.getInstance().getProfileName(profileId) + ")"; 
			else
				emailSubject = ProductInfo.getProductName() + " status report";
			
			/* Now save it */
			String emailText = 
				CommonUtils.includeFile(emailTemplate, h);
			
			if (isInlineImageEnabled() == false){
				
				MailMessage2 msgTemp = new MailMessage2();
				msgTemp.setAttachments(lstAttachments);
				msgTemp.setCc("");
				msgTemp.setBody(emailText);
				msgTemp.setBcc(""); 
				msgTemp.setHtml(true);
				msgTemp.setTo(emailAddresses[0]);
				
				AppConfig.getInstance().getReportersName();
				String adminEmail = AppConfig.getInstance().getAdminEmail();
				
				msgTemp.setSubject(emailSubject);
				MailSender sender = new MailSender();
				sender.setFromName(AppConfig.getInstance().getReportersName());
				sender.setFromAddress(adminEmail);
				
				byte[] mimeBytes = sender.toMimeBytes(msgTemp);
				// Only the first parsed admin address is used as the recipient.
				MailQueue.getInstance().enqueue(new MailMessage(mimeBytes), emailAddresses[0]);
			}
			else{
				String theFrom = AppConfig.getInstance().getReportersName();
				String theTo = AppConfig.getInstance().getAdminEmail();
				String mimeEncodedEmail = 
							MailSender.buildMimeMessage (emailText, 
								emailSubject, emailAddresses[0], "",
								"", theFrom, theTo, true);
				MailQueue.getInstance().enqueue(new MailMessage(mimeEncodedEmail.getBytes()), emailAddresses[0]);
			}
			LoggingFW.log(20000, this, "Status email was successfully queued in outbound mail directory");
		} 
		catch (Exception e) {
			LoggingFW.log(40000, this,
					"Unable to send email to queue. " + e.getMessage());
		} 
	}
	
	/**
	 * <p>Clears the spammer IP and mail recipient tables. Always returns false.</p>
	 */
	@Override
	public boolean clearCache() {
		
		// Only the spammer IP and recipient tables are emptied. Score tables, counters and buckets
		// stay as they are. The false return is what this class reports to the cache manager.
		spammersIP.clear();
		mailRecipients.clear();
		
		return false;
	}
	
	/**
	 * Score tables and the pending timestamps are replaced with small new tables. The message
	 * counters, score buckets, five-minute history, recipients and spammer IPs are not touched.
	 */
	public final void resetCollections(){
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
		
		bodyFilterScores			= new Hashtable<String, Integer>(3);
		subjectFilterScores 		= new Hashtable<String, Integer>(3);
		headerFilterScores 			= new Hashtable<String, Integer>(3);
		senderFilterScores 			= new Hashtable<String, Integer>(3);
		blackListedIPScores 		= new Hashtable<String, Integer>(3);
		whiteListedIPScores 		= new Hashtable<String, Integer>(3);
		scoreDistribution 			= new Hashtable<String, Integer>(3);
		scoreHistory				= new Vector<OneScore>(3);
		attachmentFilterScores 		= new Hashtable<String, Integer>(3);
		hourlyCountHistory			= new Vector<HourlyCountHistory>(3, 3);
		rblFilter					= new Hashtable<String, Integer>(7);
		mxRecordFilter				= new Hashtable<String, Integer>(3);
		customFilter 				= new Hashtable<String, Integer>(3);
	}
	
	/**
	 * <p>Returns name of this collector which contains the ID of the profile
	 * it is serving.</p>
	 */
	@Override
	public String getCacheName() {
		return "Report Collector for Profile " + profileId;
	}
	
	/**
	 * <p>Returns the total number of elements collected
	 * by this collector. </p>
	 */
	@Override
	public int getCacheSize() {
		// The fixed-size score and five-minute arrays are not part of this count. Every collection
		// here must be non-null.
		return bodyFilterScores.size() + subjectFilterScores.size() + 
			headerFilterScores.size() + senderFilterScores.size() + 
			blackListedIPScores.size() + whiteListedIPScores.size() + 
			customFilter.size() + rblFilter.size() + mxRecordFilter.size() + 
			scoreDistribution.size() + attachmentFilterScores.size() + 
			mailRecipients.size() + spammersIP.size() + scoreHistory.size() + 
			hourlyCountHistory.size();
	}
	
	/**
	 * <p>Always returns true.</p>
	 */
	@Override
	public boolean isCacheClearable() {
		return true;
	}
	
	/**
	 * <p>Adds the data of the supplied collector to this collector.</p>
	 */
	public final boolean mergeFrom(ReportCollector mergeFrom){
		
		// Each source table must be non-null, since mergeScores enumerates it directly. The type
		// codes match getScoreTable.
		mergeScores(mergeFrom.attachmentFilterScores, 		11);
		mergeScores(mergeFrom.blackListedIPScores, 			5);
		mergeScores(mergeFrom.bodyFilterScores, 			1);
		mergeScores(mergeFrom.customFilter, 				7);
		mergeScores(mergeFrom.headerFilterScores, 			2);
		mergeScores(mergeFrom.mxRecordFilter, 				9);
		mergeScores(mergeFrom.rblFilter, 					8);
		mergeScores(mergeFrom.scoreDistribution, 			10);
		mergeScores(mergeFrom.senderFilterScores, 			3);
		mergeScores(mergeFrom.spammersIP, 					12);
		mergeScores(mergeFrom.subjectFilterScores, 			4);
		mergeScores(mergeFrom.whiteListedIPScores, 			6);
		
		/* Traverse through each recipient of mergeFrom and add its counts and files
		 * to the history held by this collector */
		Hashtable mergeFromRecipients = mergeFrom.mailRecipients;
		
		if (mergeFromRecipients != null){
			
			if (mailRecipients == null)
				mailRecipients = new Hashtable<String, RecipientHistory>(599);
			
			// Recipient keys are copied as they are stored in the source, already lowercased. File
			// lists are appended, so a file present in both collectors ends up listed twice.
			Enumeration en = mergeFromRecipients.keys();
			while (en.hasMoreElements()){
				String recipient = ((String)en.nextElement());
				
				RecipientHistory rcpHistory = (RecipientHistory)mailRecipients.get(recipient);
				RecipientHistory mergeRcpHistory = (RecipientHistory)mergeFromRecipients.get(recipient);
				
				if (rcpHistory == null){
					rcpHistory = new RecipientHistory(recipient);
					mailRecipients.put(recipient, rcpHistory);
				}
				
				rcpHistory.goodCount += mergeRcpHistory.goodCount;
				rcpHistory.possibleCount += mergeRcpHistory.possibleCount;
				rcpHistory.spamCount += mergeRcpHistory.spamCount;
				rcpHistory.goodFiles.addAll(mergeRcpHistory.goodFiles);
				rcpHistory.possibleSpamFiles.addAll(mergeRcpHistory.possibleSpamFiles);
				rcpHistory.spamFiles.addAll(mergeRcpHistory.spamFiles);
			}
		}
		
		mergeScoreRecords(mergeFrom);
		mergeFiveMinuteHistory(mergeFrom);
		
		// update the simple counters
		totalSpamCount += mergeFrom.totalSpamCount;
		totalPossibleSpamCount += mergeFrom.totalPossibleSpamCount;
		totalGoodCount += mergeFrom.totalGoodCount;
		totalNegatives += mergeFrom.totalNegatives;
		totalCummulativeScore += mergeFrom.totalCummulativeScore;
		
		// handle the minScore and MaxScore
		maxScore = maxScore < mergeFrom.maxScore ? mergeFrom.maxScore : maxScore;
		minScore = minScore > mergeFrom.minScore ? mergeFrom.minScore : minScore;
		
		return true;
	}
	
	private void mergeScores(Hashtable mergeFrom, int type){
		Hashtable table = getScoreTable(type);
		if (table == null){
			LoggingFW.log(30000, this, "An incorrect type specified for score");
			return;
		}
	
		Enumeration enumer = mergeFrom.keys();
		while (enumer.hasMoreElements()){
			String key = (String)enumer.nextElement();
			Integer count = (Integer)table.get(key);
				
			if (count == null){
				// The source's Integer is reused as is, which is harmless because Integer is
				// immutable. Summed counts wrap silently past Integer.MAX_VALUE.
				table.put(key, mergeFrom.get(key));
			}
			else {
				table.put(key, new Integer(((Integer)mergeFrom.get(key)).intValue() + count.intValue()));
			}
		}
	}
	
	private void mergeFiveMinuteHistory(ReportCollector mergeFrom){
		
		if (mergeFrom.fiveMinuteHistory == null)
			return;
		
		ensureHistoryAllocated();
		
		// Both arrays have 288 buckets. The first argument of add is the message type: 1 good, 0
		// spam, 2 possible spam.
		for (int i = 0; i < fiveMinuteHistory.length; i++){
			fiveMinuteHistory[i].add(1,
					mergeFrom.fiveMinuteHistory[i].getGoodCount());
			fiveMinuteHistory[i].add(0,
					mergeFrom.fiveMinuteHistory[i].getSpamCount());
			fiveMinuteHistory[i].add(2,
					mergeFrom.fiveMinuteHistory[i].getPossibleSpamCount());
		}
	}
	
	private void mergeScoreRecords(ReportCollector mergeFrom){
		
		// Both collectors must have their 20-slot score array. The constructor's initialize call
		// guarantees this.
		for (int i = 0; i < 20; i++){
			scoreRecords[i] += mergeFrom.scoreRecords[i];
		}
	}
	
	/**
	 * <p>Returns a string representation of all the recipient histories
	 * inside the cache.</p>
	 * 
	 * @return Printed representation of the contents of the cache.
	 * 
	 * @see CacheContract#printCachedData()
	 * @see #printCachedSize()
	 */
	@Override
	public String printCachedData() {
		
		StringBuffer sb = new StringBuffer();
		
		Enumeration en = mailRecipients.keys();
		
		while (en.hasMoreElements()){
			String email = ((String)en.nextElement());
			RecipientHistory history = (RecipientHistory)mailRecipients.get(email);
			
			sb.append("Details about: ").append(email).append(CommonUtils.LINE_SEP);
			sb.append("\tGood count: ").append(history.goodCount);
			sb.append(", Possible count: ").append(history.possibleCount);
			sb.append(", Spam count: ").append(history.spamCount).append(CommonUtils.LINE_SEP);
			
			sb.append("\tGood emails files").append(CommonUtils.LINE_SEP);
			for (int i = 0; i < history.goodFiles.size(); i++){
				sb.append("\t\t").append(history.goodFiles.get(i)).append(CommonUtils.LINE_SEP);
			}
			
			sb.append("\tPossible Junk files").append(CommonUtils.LINE_SEP);
			for (int i = 0; i < history.possibleSpamFiles.size(); i++){
				sb.append("\t\t").append(history.possibleSpamFiles.get(i)).append(CommonUtils.LINE_SEP);
			}
			
			sb.append("\tJunk emails files").append(CommonUtils.LINE_SEP);
			for (int i = 0; i < history.spamFiles.size(); i++){
				sb.append("\t\t").append(history.spamFiles.get(i)).append(CommonUtils.LINE_SEP);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * <p>Returns the sizes of the internal collections of this cache.</p>
	 * 
	 * @return Printed representation of the size of cache.
	 * 
	 * @see CacheContract#printCachedSize()
	 * @see #printCachedData()
	 */
	@Override
	public String printCachedSize() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("Total Body Filters = ").append(bodyFilterScores.size()).append("\r\n");
		sb.append("Subject Filter Scores = ").append(subjectFilterScores.size()).append("\r\n");
		sb.append("Header Filter Scores = ").append(headerFilterScores.size()).append("\r\n");
		sb.append("Sender Filter Scores = ").append(senderFilterScores.size()).append("\r\n");
		sb.append("Black Listed IP Scores = ").append(blackListedIPScores.size()).append("\r\n");
		sb.append("White Listed IP Scores = ").append(whiteListedIPScores.size()).append("\r\n");
		sb.append("Custom Filter = ").append(customFilter.size()).append("\r\n");
		sb.append("RBL Filter = ").append(rblFilter.size()).append("\r\n");
		sb.append("MX Record List = ").append(mxRecordFilter.size()).append("\r\n");
		sb.append("Score Distribution = ").append(scoreDistribution.size()).append("\r\n");
		sb.append("Attachment Filter Score = ").append(attachmentFilterScores.size()).append("\r\n");
		sb.append("Mail Recipients = ").append(mailRecipients.size()).append("\r\n");
		sb.append("Spammers IP Size = ").append(spammersIP.size()).append("\r\n");
		sb.append("Score History = ").append(scoreHistory.size()).append("\r\n");
		sb.append("Hourly Count History = ").append(hourlyCountHistory.size()).append("\r\n");
		return sb.toString();
	}
	
	/**
	 * <p>Registers the cache with the cache manager so that it
	 * can be managed by the former.</p>
	 * 
	 * @see #removeFromCacheManager()
	 */
	@Override
	public void registerWithCacheManager() {
		
		// The stack trace from new Throwable records which caller created this collector.
		// getCreationStack reports it later.
		creationStack = "This collector was registered at " + 
		CommonUtils.formatDate(System.currentTimeMillis()) + "\r\n\r\n" + 
		CommonUtils.getStackTrace(new Throwable());
		
		CacheManager.getInstance().register(this);
	}
	
	/**
	 * <p>Removes the cache from the cache manager so it 
	 * is no longer managed by the cache manager.</p>
	 * 
	 * @see #registerWithCacheManager()
	 */
	@Override
	public void removeFromCacheManager() {
		CacheManager.getInstance().unregister(this);
	}
	
	/**
	 * <p>Called by the cache manager to trim the spammer IP table.
	 * Once trimmed, the size of the cache goes down.</p> 
	 */
	@Override
	public void trimCache() {
		
		/* Keep only the first 200 entries after sorting. */
		
		ArrayList<NameIntegerPair> pair = getSpammerIpEntries();
		// After sorting, every entry from index 200 onward is removed. With 200 or fewer entries,
		// nothing is removed.
		Collections.sort(pair);
		
		for (int i = 200; i < pair.size(); i++){
			NameIntegerPair p = (NameIntegerPair)pair.get(i);
			spammersIP.remove(p.getName());
		}
	}
	
	/**
	 * This is an inner class, not a static one, so each instance holds a reference to its
	 * ReportCollector. Serializing a history therefore serializes the whole collector too.
	 */
	public class RecipientHistory implements Serializable, Comparable {
		
		static final long serialVersionUID				= 6674137759548328144L;
		
		String email 				= null;
		int goodCount;
		int spamCount;
		int possibleCount;
		
		Vector<String> spamFiles 			= null;
		Vector<String> goodFiles 			= null;
		Vector<String> possibleSpamFiles		= null;
		
		public RecipientHistory(String email){
			this.email = email;
			goodCount = 0;
			spamCount = 0;
			possibleCount = 0;
			spamFiles = new Vector<String>(75, 75);
			goodFiles = new Vector<String>(75, 75);
			possibleSpamFiles = new Vector<String>(75, 75);
		}
		
		public final void addFile(String fileName, int messageType){
			switch(messageType){
				case 1 		: 
					addGoodFile(fileName); 				return;
				case 0			: 
					addSpamFile(fileName); 				return;
				case 2: 
					addPossibleSpamFile(fileName); 		return;
			}
		}
		
		/**
		 * Each add also increments the matching counter, keeping the counts equal to the list
		 * sizes unless the fields are changed directly.
		 */
		public final void addGoodFile(String fileName){
			if (goodFiles == null)
				goodFiles = new Vector<String>(75, 75);
			goodFiles.add(fileName);
			goodCount++;
		}
		
		public final void addPossibleSpamFile(String fileName){
			if (possibleSpamFiles == null)
				possibleSpamFiles = new Vector<String>(75, 75);
			possibleSpamFiles.add(fileName);
			possibleCount++;
		}
		
		public final void addSpamFile(String fileName){
			if (spamFiles == null)
				spamFiles = new Vector<String>(75, 75);
			spamFiles.add(fileName);
			spamCount++;
		}
		
		public final RecipientSummaryBean toSummaryBean(){
			RecipientSummaryBean smry = new RecipientSummaryBean();
			smry.setEmail(email);
			smry.setGoodCount(goodCount);
			smry.setPossibleSpamCount(possibleCount);
			smry.setSpamCount(spamCount);
			smry.setPercentSpam(getSpamPercent());
			return smry;
		}
		
		public final Name3IntegersPair toCountsPair(){
			Name3IntegersPair namePair = new Name3IntegersPair(email, goodCount, possibleCount, spamCount);
			return namePair;
		}
		
		/**
		 * Returns -1 for a type other than 0, 1 or 2.
		 */
		public final int getCount(int messageType){
			switch(messageType){
				case 1 		: return goodCount;
				case 0			: return spamCount;
				case 2: return possibleCount;
				default 					: return -1;
			}
		}
		
		public final List<String> getSpamFiles(){
			if (spamFiles == null)
				spamFiles = new Vector<String>(75, 75);
			return spamFiles;
		}
		
		public final List<String> getGoodFiles(){
			if (goodFiles == null)
				goodFiles = new Vector<String>(75, 75);
			return goodFiles;
		}
		
		public final List<String> getPossibleSpamFiles(){
			if (possibleSpamFiles == null)
				possibleSpamFiles = new Vector<String>(75, 75);
			return possibleSpamFiles;
		}
		
		public final String getEmail(){
			return email;
		}
		
		public final int getGoodCount(){
			return goodCount;
		}
		
		public final int getSpamPercent(){
			
			// Zero spam returns early, which also covers the case where the total is zero. The
			// percent is truncated: 3 spam out of 7 messages gives 300 / 7 = 42.
			if (spamCount == 0){
				return  0;
			}
			
			int totalCount = spamCount + possibleCount + goodCount;
			return (int)(((spamCount * 100) / totalCount));
		}
		
		/**
		 * Only the first matching file name is removed. The counter drops by one only when a name
		 * was actually found.
		 */
		public final boolean removeFile(String fileName, int messageType){
			switch(messageType){
				case 1 		: 
					if (getGoodFiles().remove(fileName)){
						goodCount--;
						return true;
					}
					break;
				case 0			: 
					if (getSpamFiles().remove(fileName)){
						spamCount--;
						return true;
					}
					break;
				case 2: 
					if (getPossibleSpamFiles().remove(fileName)){
						possibleCount--;
						return true;
					}
					break;
			}
			return false;
		}

		@Override
		public int compareTo(Object obj) {
			/* Sort in ascending order of the total message count */
			RecipientHistory smyCompare = (RecipientHistory)obj;
			RecipientHistory smyThis = this;
			
			if (smyThis.goodCount + smyThis.possibleCount + smyThis.spamCount <
					smyCompare.goodCount + smyCompare.possibleCount + smyCompare.spamCount)
				return -1;
			else if (smyThis.goodCount + smyThis.possibleCount + smyThis.spamCount >
				smyCompare.goodCount + smyCompare.possibleCount + smyCompare.spamCount)
				return 1;
			else
				return 0;
		}
	}
}
