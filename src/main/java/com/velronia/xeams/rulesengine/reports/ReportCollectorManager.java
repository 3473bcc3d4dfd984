package com.velronia.xeams.rulesengine.reports;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.util.CacheManager;
import com.velronia.commons.util.FilenameFilterAdapter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;
import com.velronia.xeams.db.ExREPORTS;
import com.velronia.xeams.db.ExREPORTSCollection;
import com.velronia.xeams.db.ExREPORTSUMMARY;
import com.velronia.xeams.db.ExREPORTSUMMARYCollection;
import com.velronia.xeams.remote.SlaveFacade;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.NameIntegerPair;
import com.velronia.xeams.util.SMFrontResourceHandler;
import com.velronia.xeams.util.SmtpQueue;
import com.velronia.xeams.util.VelroniaMail;
import com.velronia.xeams.util.VersionManager;
import com.velronia.xeams.util.XeamsHttpAgent;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.MimeMessage;

/**
 * Singleton that keeps one ReportCollector per profile in collectors, keyed by Integer profile id.
 * It saves, loads and merges collectors, and builds reports from the REPORTS and REPORTSUMMARY
 * tables. Daily data files are named <profileId>_<yyyymmdd>.smr.
 */
public class ReportCollectorManager implements ScheduledTask {
	private static ReportCollectorManager instance = null;
	Hashtable collectors;        
	private long serverStartTime;
	/**
	 * The lock used by getCollector is this interned literal. Any other code that locks on an
	 * equal "Mutex" literal shares the same lock.
	 */
	private String mutex = "Mutex";
	private Hashtable olderReportCache;
	
	/**
	 * Private constructor, use getInstance()
	 */
	private ReportCollectorManager() {
		
		collectors = new Hashtable(5);
		this.serverStartTime = System.currentTimeMillis();

		// The scheduled task is registered only on cluster slaves. runScheduledTask therefore
		// never runs on a standalone or master server.
		if (AppConfig.getInstance().isClusterSlaveEnabled()) {
			// Register with the schedule task queue
			ScheduledTaskManager.getInstance().register(this);
		}

		// The save thread starts only when IsXeamsWeb is unset or "false" and the program is not
		// 4, 5 or 6.
		if (System.getProperty("IsXeamsWeb", "false").equalsIgnoreCase("false")) {
			// Products 4, 5 and 6 do not run the save task
			if (AppConfig.CURRENT_PROG != AppConfig.PROG_CONTROL_PANEL && AppConfig.CURRENT_PROG != AppConfig.PROG_WEB_SITE && AppConfig.CURRENT_PROG != AppConfig.PROF_SM_STARTER) {
				CollectorSaveTask task = new CollectorSaveTask(this);
				new Thread(task).start();
			}
		}
	}
	
	/**
	 * 
	 * @param offset
	 * @return yyyymmdd date string for the requested date. 0 means today, -1 is yesterday and so on
	 */
	
	private String dateStringForOffset(int offset) {
		StringBuffer sb = new StringBuffer(16);

		Calendar cal = GregorianCalendar.getInstance();
		cal.add(Calendar.DATE, offset);
		int y = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added to get 1 to 12.
		int m = cal.get(Calendar.MONTH)+1;
		int d = cal.get(Calendar.DAY_OF_MONTH);
		// Month and day are padded to two digits, so a four-digit year gives an eight-character
		// string that sorts by date.
		sb.append(y).append(padZero(m)).append(padZero(d));
		return (sb.toString());
	}
	
	/**
	 * Builds the report file name for a profile
	 * @param intProfileId
	 * @param strDateString
	 * @return Returns the report file name for a profile
	 */
	private String reportFileName (int intProfileId, String strDateString) {

		// This reads the ReportsDirectory property. dataFilePath instead uses the data directory,
		// so the two can point to different folders.
		String strReportsDir = System.getProperty("ReportsDirectory", "Reports");
		
		// Ensure that the reports directory exists, if not make one
		File fReports = new File(strReportsDir);
		if (!fReports.exists()) {
			// mkdir creates only the last path level. On failure the empty string is returned and
			// callers go on using it as a file name.
			if (!fReports.mkdir()) {
				LoggingFW.log(Level.ERROR_INT, this, "Unable to create the Reports directory");
				return "";
			}
		}
		
		StringBuffer sbName = new StringBuffer(16);
		sbName.append(strReportsDir).append(TGlob.FILE_SEP).append(intProfileId).append("_").append(strDateString).append(".smr");
		LoggingFW.log(Level.DEBUG_INT,this, "Report file name for profile id " + intProfileId + " is " + sbName.toString());
		return sbName.toString();
	}

	/**
	 * Returns the data file path given profile id and offset
	 * @param profileId Profile Id
	 * @param startDate Relative date. 0 = Today, -1 = Yesterday
	 * @return date
	 */
	private String dataFilePath(int profileId, int startDate) {
		// No separator is inserted between the data directory path and "Reports".
		String strReportsDir = new StringBuffer().append(AppConfig.getDataDirectoryPath()).append("Reports").toString();

		StringBuffer filename = new StringBuffer(16);
		filename.append(strReportsDir).append(TGlob.FILE_SEP).append(profileId).append("_").append(dateStringForOffset(startDate)).append(".smr");
		return filename.toString();
	}
	
	/**
	 * Generates a report of past n days data. The date range is based on todays date. For example, if days = 15, then
	 * the report will be generated from current date minus 15 days.
	 * @param days The number of days
	 * @param profileId The profile id for which to generate the report
	 * @param reportType The type of report to generate
	 * @return Returns a list
	 */
	public List generateHistoricalReport (int days, int profileId, int reportType) {
		// Start date cal
		Calendar startDateCal = new GregorianCalendar();
		// BETWEEN is inclusive at both ends, so days = 15 covers 16 calendar dates, today
		// included.
		startDateCal.add(Calendar.DATE, -days);
		Date startDate = new java.sql.Date(startDateCal.getTimeInMillis());
		Date endDate = new java.sql.Date(System.currentTimeMillis());
		return queryHistoricalReports(startDate, endDate, profileId, reportType);
	}

	public void fillReportsTable() throws VelroniaException {
		// If the REPORTS table is empty, read all existing data and enter in to the database
		
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			throw new VelroniaException("Could not connect to database", e);
		}
		
		try {
			// Check if there is data in the report table
			if (PatternUtil.countRows(conn, "REPORTS") > 0) return;

			// Get all the files inside reports
			String strReportsDir = System.getProperty("ReportsDirectory", "Reports");
			
			File fReports = new File(strReportsDir);
			if (fReports.exists() && fReports.isDirectory()) {
				FilenameFilterAdapter filter = new FilenameFilterAdapter();
				filter.acceptExtension(".smr");
                File files[] = fReports.listFiles(filter);
                for (int iCount = 0; iCount < files.length; iCount++) {
                	ReportCollector collector = loadCollectorFromFile(files[iCount].getAbsolutePath());
                	if (collector == null) {
        				LoggingFW.log(Level.INFO_INT, this, "Could not read report collector for " + files[iCount].getName());
        				continue;
        			}

                	// Create an exrow and enter it
                	ExREPORTS row = new ExREPORTS(conn);
                	// DATEADDED records the import time. The report's own date comes from the file
                	// name below.
                	row.setDATEADDED(new Timestamp(System.currentTimeMillis()));
                	row.setGOOD(collector.getGoodCount());
                	row.setJUNK(collector.getSpamCount());
                	row.setPOSSJUNK(collector.getPossibleSpamCount());
                	row.setPROFILEID(collector.getProfileId());
        			try{
        				// Parse the date string from the file name
        				String dateStr = null;
        				File file = files[iCount];
        				String name = file.getName();
        				if (name.endsWith(".smr")) {
        					dateStr = PatternUtil.matchPattern(name, "[0-9]{8}?");
        					// Only an eight-digit yyyymmdd match is accepted. Any other name
        					// throws InvalidInputException, which is caught per file.
        					if (dateStr != null && dateStr.length() == 8) {
        						row.setREPORTDATE(new java.sql.Date(TGlob.dateStrToDate(dateStr).getTime()));
        					} else {
        						throw new InvalidInputException("Input file name is invalid.");
        					}
        				} else {
        					throw new InvalidInputException("Input file name is invalid.");
        				}
        				// Insert the row into the REPORTS table
        				row.insert();
                	} catch (InvalidInputException ex) {
        				// A bad file name skips only that file. Any other exception aborts the
        				// whole import and is rethrown as VelroniaException.
        				LoggingFW.log(Level.ERROR_INT, this, "Unable to parse report date for the file. Report file name = " + files[iCount].getName() + ". Will skip it.");
        			}
                }
            }
		}catch (Exception ex) {
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage(), ex);
			throw new VelroniaException("Could not fill reports table. ", ex);
		} finally {
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}
	/**
	 * Generate the monthly historical report for the given month.
	 * @param year The year for which to generate the report
	 * @param month The month (between 1 to 12) in the year for which to generate the report
	 * @param profileId The profile id for which to generate the report
	 * @param reportType The type of report to generate
	 * Comment    Gregorian Calendar uses zero-indexed configuration. For example, January is 0th month of the year.
	 * @return Returns a list object
	 */
	public List generateHistoricalMonthlyReport (int year, int month, int profileId, int reportType) {
		Calendar startDateCal = GregorianCalendar.getInstance();

		startDateCal.set(Calendar.YEAR, year);
		startDateCal.set(Calendar.MONTH, month-1);
		// All three fields are set before the first read, so a current day of 31 cannot roll the
		// start into the next month. The current time of day is kept.
		startDateCal.set(Calendar.DATE, 1);
		
		Date startDate = new java.sql.Date(startDateCal.getTimeInMillis());

		LoggingFW.log(Level.DEBUG_INT, this, "Before rolling: " + startDateCal.getTime().toString());

		// The first day of the next month minus one day is the last day of the requested month.
		// For month 2 that gives day 28 or 29.
		startDateCal.add(Calendar.MONTH, 1);
		LoggingFW.log(Level.DEBUG_INT, this, "After rolling month: " + startDateCal.getTime().toString());
		startDateCal.add(Calendar.DATE, -1);
		LoggingFW.log(Level.DEBUG_INT, this, "After rolling day: " + startDateCal.getTime().toString());

		// The calendar now points to the last day of the month
		Date endDate = new java.sql.Date(startDateCal.getTimeInMillis());

		return queryHistoricalReports(startDate, endDate, profileId, reportType);
	}
	
	/**
	 * The heavy lifting method for generating historical report. It reads the rows of the REPORTS table
	 * @return Returns a list of HistoricCountHolder objects
	 * @param startDate
	 * @param endDate
	 * @param profileId
	 * @param reportType
	 */
	private List queryHistoricalReports(Date startDate, Date endDate, int profileId, int reportType) {
		
		List results = new ArrayList();

		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			// Returns null when no connection is available, but an empty or partial list on query
			// errors. Callers must handle both.
			return null;
		}
		
		try {
			// Get the rows between the start date and end date and construct a list of HistoricCountHolder
			ExREPORTSCollection resultsCollection = new ExREPORTSCollection(conn);
			// Date.toString yields yyyy-mm-dd, which the JDBC {d '...'} escape expects. BETWEEN
			// includes both end dates.
			int rowCount = resultsCollection.fetchAll("REPORTDATE between {d '" + startDate.toString() + "'}" + " and {d '" + endDate.toString() + "'} AND PROFILEID = " + profileId);
			if (rowCount > 0) {
				// The loop is entered only when rowCount is positive. It reads the current row
				// before calling next().
				do {
					HistoricCountHolder holder = new HistoricCountHolder();
					ExREPORTS row = resultsCollection.getData();
					holder.setGoodCount(row.getGOOD());
					holder.setPossibleSpamCount(row.getPOSSJUNK());
					holder.setSpamCount(row.getJUNK());
					holder.setReportDate(row.getREPORTDATE());
					// The sort order set on each holder decides how Collections.sort below orders
					// the list.
					holder.setSortOrder(reportType);
					results.add(holder);
				} while (resultsCollection.next());
			}
			
		} catch (Exception ex) {
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage(), ex);
		} finally {
			ConnectionPool.getInstance().returnConnection(conn);
		}
		
		// Sort the results
		java.util.Collections.sort(results);
		
		return results;
	}
	
	/**
	 * Generates a year to date report for the given year, all months. For example, if supplied value for year = 2013,
	 * then report will be for 2013 for all months, so maximum would be 12. This report makes use of the REPORTSUMMARY
	 * table.
	 * @param year
	 * @param profileId
	 * @param reportType
	 * @return
	 */
	public List generateHistoricalYearlyReport(int year, int profileId, int reportType) {
		ArrayList res = new ArrayList();
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			return null;
		}
		
		try {
			ExREPORTSUMMARYCollection resultsCollection = new ExREPORTSUMMARYCollection(conn);
			// Summary rows are matched by the YY and PROFILEID columns. There is one row per
			// stored month, so at most 12 per year.
			int rowCount = resultsCollection.fetchAll("YY = " + year + " and PROFILEID = " +profileId );
			if (rowCount >0 ) {	
				do {
					HistoricCountHolder holder = new HistoricCountHolder();
					ExREPORTSUMMARY row = resultsCollection.getData();
					holder.setGoodCount(row.getTOTALGOOD());
					holder.setPossibleSpamCount(row.getTOTALPOSSJUNK());
					holder.setSpamCount(row.getTOTALJUNK());
					
					// Convert month and year into a date
					Calendar cal = GregorianCalendar.getInstance();
					cal.set(Calendar.YEAR, year);
					// MM is stored 1 to 12, while Calendar months are zero-based.
					int monthIndex = row.getMM().intValue() - 1;
					cal.set(Calendar.MONTH, monthIndex);
					cal.set(Calendar.DATE, 1);
					holder.setReportDate(cal.getTime());
					
					holder.setSortOrder(reportType);
					res.add(holder);
					
				} while (resultsCollection.next());
			}
		} catch (Exception ex) {
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage(), ex);
		} finally {
			ConnectionPool.getInstance().returnConnection(conn);
		}
		// Sort the results
		java.util.Collections.sort(res);
		return res;
	}
		
	/**
	 * Generates a report of spam/poss junk senders received by the server between the today and last x days
	 * @return senders A list of senders from which junk emails were received
	 */
	public ArrayList generateIPReport(int days, int profileId) {
		ArrayList result = new ArrayList();
		Hashtable ipCounts = new Hashtable(4999);
		ReportCollector collector = null;
		// Offset 0 uses the live in-memory collector, and older days are read from files. For days
		// = 3 that is today, -1 and -2. Zero or negative days give an empty list.
		for (int iCount = 0; iCount < days; iCount++) {
			if (iCount == 0) {
				collector = getCollector(profileId);
			} else {
				collector = loadCollectorFromFile(dataFilePath (profileId, -iCount));
			}
			
			if (collector != null) {
				ArrayList spammerIps = collector.getSpammersIP();

				//Tally the spammerIps with the result
				for (int jCount = 0; jCount < spammerIps.size(); jCount++) {
					NameIntegerPair pair = (NameIntegerPair) spammerIps.get(jCount);
					Integer intCount = (Integer) ipCounts.get(pair.getName());
					if (intCount == null) {
						intCount = new Integer(pair.getIntValue());
					} else {
						// Counts for the same IP are summed across all days read.
						int i = intCount.intValue() + pair.getIntValue();
						intCount = new Integer(i);
					}
					ipCounts.put(pair.getName(), intCount);
				}
			}
		}
		
		// Dump the ipCounts table into the result
		if (ipCounts.size() > 0) {
			// Hashtable enumeration order is unspecified, so the result list is unsorted.
			Enumeration keys = ipCounts.keys();

			while (keys.hasMoreElements()) {
				String s = (String) keys.nextElement();
				Integer intCount = (Integer) ipCounts.get(s);
				result.add(new NameIntegerPair(s, intCount.intValue()));
			}
		}
		return result;
	}
	
	/**
	 * Returns a report collector object for the given profile. Note that if the table does not contain an instance
	 * of the ReportCollector for the desired profileId, the method will create one and store it before returning.
	 * @param profileId The id of the profile
	 * @return Returns a ReportCollector object for the profile
	 */
	public ReportCollector getCollector(int profileId) {
		return getCollector(profileId, false);
		
	}
	
	/**
	 * Returns a report collector object for the given profile. If the report collector for this profile is already available
	 * in the memory, it will be returned. Otherwise, it will be read from the disk.
	 * @param profileId The id of the profile
	 * @param forcePullFromDisk boolean value. If true, then stored reports will be read from the disk
	 * @return Returns a ReportCollector object for the profile
	 */
	public ReportCollector getCollector(int profileId, boolean forcePullFromDisk) {
		ReportCollector profileCollector = null;
		synchronized (mutex) {
			profileCollector = (ReportCollector) collectors.get(new Integer(profileId));
			// forcePullFromDisk replaces the in-memory collector with a freshly loaded one. Counts
			// not yet saved in the old object are lost.
			if (profileCollector == null || forcePullFromDisk) {
				profileCollector = loadOrCreateCollector(profileId);
				LoggingFW.log(Level.DEBUG_INT, this, "Total good count: " + profileCollector.getGoodCount());
				collectors.put(new Integer(profileId), profileCollector);
			}
		}
		return profileCollector;
	}
		
	public Holder getHolder () {
		return null;
	}
	
	/**
	 * @return The only instance of this class, a singleton design pattern
	 */
	public static ReportCollectorManager getInstance() {
		// Built lazily on the first call. Construction may register a scheduled task and start a
		// save thread.
		if (instance == null) {
			instance = new ReportCollectorManager();
		}
		return instance;
	}
	

	public String getScheduledTaskName() {
		return "Report Collector";
	}
	
	/**
	 * Returns the time when this object was created.
	 * @return The time in milli seconds when the reports collector manager object was created
	 */
	public long getServerStartTime() {
		return serverStartTime;
	}

	/**
	 * Returns a hashtable of total email counts for a given recipient and the time since when the data was
	 * collected 
	 * @param profileId The id of the profile
	 * @param aRecipientAddress Address of the recipient
	 * @return Hashtable containing good count, spam count, possible spam count and the data collection time
	 */
	public Hashtable getTotalEmailCountForARecipient(int profileId, String aRecipientAddress) {
		int goodCount = 0;
		int spamCount = 0;
		int possSpamCount = 0;
		long dataCollectedSince = 0;
		
		ReportCollector collector = null;
		// Only offsets -1 and -2 are read from disk. dataCollectedSince ends up holding the creation time
		// of the last file found, in milliseconds.
		for (int iCount = 1; iCount < 3; iCount++) {
			collector = loadCollectorFromFile(dataFilePath (profileId, -iCount));
			if (collector != null) {
				goodCount += collector.getEmailCountForARecipient(aRecipientAddress, RulesProfile.GOOD);
				spamCount += collector.getEmailCountForARecipient(aRecipientAddress, RulesProfile.SPAM);
				possSpamCount += collector.getEmailCountForARecipient(aRecipientAddress, RulesProfile.POSSIBLE_SPAM);
				dataCollectedSince = collector.reportCreationTime;
			}
		}
		
		// Today's counts come from the in-memory collector, not a file.
		collector = getCollector(profileId);
		if (collector != null) {
			goodCount += collector.getEmailCountForARecipient(aRecipientAddress, RulesProfile.GOOD);
			spamCount += collector.getEmailCountForARecipient(aRecipientAddress, RulesProfile.SPAM);
			possSpamCount += collector.getEmailCountForARecipient(aRecipientAddress, RulesProfile.POSSIBLE_SPAM);
		}
		
		// With no older file, the collection start falls back to the current time.
		if (dataCollectedSince == 0) {
			Calendar cal = GregorianCalendar.getInstance();
			dataCollectedSince = cal.getTimeInMillis();
		}
		
		Hashtable results = new Hashtable(7);
		// Every value is stored as a Double, including the millisecond timestamp.
		results.put(new String("totalGoodCount"), new Double(goodCount));
		results.put(new String("totalSpamCount"), new Double(spamCount));
		results.put(new String("totalPossibleSpamCount"), new Double(possSpamCount));
		results.put(new String("dataCollectedSince"), new Double(dataCollectedSince));
		return results;
	}
	
	public static void main(String args[]) {
		ReportCollectorManager.getInstance().getCollector(1, false);
		ReportCollectorManager.getInstance().saveAllCollectors(false, TGlob.calculateDateString());
	}
	
	public boolean mergeCollector(ReportCollector sourceProfile) {
		if (sourceProfile == null) {
			LoggingFW.log(Level.ERROR_INT, this, "Cannot merge the profile since source profile is null. ", new Throwable());
			return false;
		}
		
		// The source is merged into the in-memory collector for the same profile. One is created
		// if none exists.
		ReportCollector targetProfile = this.getCollector(sourceProfile.getProfileId());
		targetProfile.mergeCollector(sourceProfile);
		return true;
	}

	/**
	 * Pads zero for single digit number
	 * @param no The number
	 * @return string representation of the number, two digits. 
	 */
	public String padZero(int no) {
		// Only single-character results are padded: 7 gives "07", 12 stays "12" and -5 stays "-5".
		String tmp = new String(" " + no);
		tmp = tmp.trim();
		if (tmp.length() == 1) {
			char c = tmp.charAt(0);
			tmp = "0" + c;
		}
		return tmp;
	}
	
	/**
	 * Returns a fully ready to use ReportCollector object. This method first reads the report collector from
	 * the disk and then <b>does not add the instance in the report collector tables</b>.
	 * @param profileId The id of the profile
	 * @return Returns a ReportCollector object for the profile
	 */
	private ReportCollector loadOrCreateCollector(int profileId) {
		ReportCollector profileCollector = null;
		
		// A cluster slave always starts with an empty collector and never reads a local file.
		if (AppConfig.getInstance().isClusterSlaveEnabled()) {
			profileCollector = new ReportCollector(profileId);
		} else {
			String filename = reportFileName(profileId, TGlob.calculateDateString());
			File file = new File(filename);
			if (file.exists()) {
				// Read from file
				try {
					profileCollector = (ReportCollector) TGlob.deserializeObjectFromFile(false, filename);
					// Only collectors loaded from disk are registered here. A new ReportCollector
					// is not registered by this method.
					profileCollector.registerWithCacheManager(); // Register the report collector object with cache manager because it is loaded from disk
				} catch (IOException e) {
					LoggingFW.log(Level.ERROR_INT,this, e.getMessage());
					profileCollector = new ReportCollector(profileId);
				} catch (ClassNotFoundException e) {
					LoggingFW.log(Level.ERROR_INT,this, e.getMessage());
					profileCollector = new ReportCollector(profileId);
				}
			} else {
				profileCollector = new ReportCollector(profileId);
			}
		}
		return profileCollector;
	}
	
	/**
	 * Returns the report collector object that was saved for the given profile for the entire day defined by the 
	 * date parameter. For today or later the in-memory collector is returned.
	 * @param profileId The id of the profile
	 * @param date The date
	 * @return
	 */
	public ReportCollector readCollector(int profileId, java.util.Date date) {
		GregorianCalendar startDateCal = new GregorianCalendar();
		startDateCal.setTimeInMillis(System.currentTimeMillis());
		
		// Calculate the file name and load the data
		String fileName = reportFileName(profileId, TGlob.calculateDateString(date));
		long midnightTime = TGlob.calculateMidnightTime();
		// A date before today's midnight is read from its file and not added to collectors. Today
		// or later goes through getCollector, and the computed file name is not used.
		if (date.getTime() < midnightTime) {
			// Can assume that we no longer need this collector, so no need to store it in memory
			return this.loadCollectorFromFile(fileName);
		} else {
			return this.getCollector(profileId);
		}
	}
	
	/**
	 *	Loads a report collector object + its historic trend data from a saved file. Swallows all exceptions. Note the 
	 *  difference between this method and the loadOrCreateCollector(). The latter will never return a null object.
	 * @param fileName The file name containing the collectors data
	 * @return ReportCollector object + its historic trend data
	 */
	private ReportCollector loadCollectorFromFile(String fileName) {
		if (fileName == null) return null;
		
		if (olderReportCache == null) {
			olderReportCache = new Hashtable(11);
		}
		
		// The date string must occur after position 0, which holds because it follows the
		// directory and profile id.
		boolean isReportForToday = fileName.indexOf(this.dateStringForOffset(0)) > 0;
		
		// If this is one of the older reports, look for the collector in the cache. 
		ReportCollector cachedCollector = (ReportCollector) olderReportCache.get(fileName);
		if (cachedCollector != null) {
			
			// If we are trying to load the collector for today, then do not rely on the
			// cache. We should try to load it fresh from disk
			if (!isReportForToday) return cachedCollector;
			else {
				olderReportCache.remove(fileName);
			}
		}
		File file = new File(fileName);
		if (file.exists()) {
			// Read from file
			try {
				ReportCollector profileCollector = (ReportCollector) TGlob.deserializeObjectFromFile(false, fileName);
				// Older reports are cached only when this setting is on. Entries are never evicted
				// by this class.
				if (AppConfig.getInstance().isRetainOlderReportsInMemory()) {
					if (!isReportForToday) {
						olderReportCache.put(fileName, profileCollector);		 
					}
				}
				return profileCollector;
			} catch (IOException e) {
				LoggingFW.log(Level.ERROR_INT,this, e.getMessage());
			} catch (ClassNotFoundException e) {
				LoggingFW.log(Level.ERROR_INT,this, e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * Called by the ScheduledTask queue. Trims the caches when memory use is above the configured percentage
	 * and sends the collectors to the master.
	 *
	 * @param stopRequested boolean, if <code>true</code> then nothing is done
	 */
	public void runScheduledTask(boolean stopRequested) {
		if (stopRequested) return;
		
		int percent = AppConfig.getInstance().getAutoTrimCachePercent();
		// Only percentages from 1 to 100 are acted on. With maxMemory = 1000 MB and percent = 80,
		// caches are trimmed once used memory exceeds 800 MB.
		if (percent > 0 && percent < 101) {
			if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > Runtime.getRuntime().maxMemory()*percent/100) {
				LoggingFW.log(Level.INFO_INT, this, "Trimming all caches. Used memory = " + TGlob.getMemoryUsed() + " and Max memory = " + TGlob.getMemoryMax());
				CacheManager.getInstance().trimAll();
			}
		}

		// This runs whether or not trimming happened, and returns at once on non-slaves.
		this.sendCollectorsToMaster();
	}
	
	/**
	 * This locks the manager itself, not the mutex used by getCollector.
	 */
	public synchronized void saveAllCollectors (boolean isClosingTheDay, String strDateString) {
		if (AppConfig.getInstance().isClusterSlaveEnabled()) {
			if (SlaveFacade.getInstance().isMasterAlive()) {
				return; // Collectors are not stored locally while the master is alive
			}
		}
		
		for (ReportCollector collector : new ArrayList<ReportCollector>((Collection<ReportCollector>) this.collectors.values())) {
			if (isClosingTheDay) {
				LoggingFW.log(Level.INFO_INT, this, "Clearing report cache before closing the day");
				// Data no longer needed is dropped before the end-of-day save, so the saved file
				// is the trimmed version.
				collector.clearUncessaryData();
			}
				
			this.saveReportCollector(collector, strDateString);
		}
	}

	public void saveHolder() {
	}
	
	/**
	 * Saves a report collector object for the given profile to the disk
	 * @param report The report collector to be saved to disk
	 * @param strDateString The date string for when to save the file
	 */
	public void saveReportCollector(ReportCollector report, String strDateString) {
		// Reports for profile id 0 and 99 are not stored
		String filename = reportFileName(report.getProfileId(), strDateString);
		
		// reportFileName is called even for profiles 0 and 99, so the reports directory may be
		// created although nothing is written.
		if (report.getProfileId() != 0 && report.getProfileId() != 99) {
			try {
				TGlob.serializeObjectToFile(false, report, filename);
			} catch (IOException e) {
				LoggingFW.log(Level.ERROR_INT,this, e.getMessage());
			}
		}
	}

	/**
	 * Sends the report collectors to the Information Master. This is supposed to work only on
	 * the slaves, not on the master.
	 */
	private void sendCollectorsToMaster() {
		if (!AppConfig.getInstance().isClusterSlaveEnabled()) {
			return;
		}
		
		// Replace each collector with a fresh one and keep the old ones in a list
		List list = new ArrayList(this.collectors.size());
		Enumeration e = collectors.keys();
		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			list.add((ReportCollector) collectors.get(key));
			collectors.put(key, new ReportCollector(key));
		}
		
		for (int i = 0; i < list.size(); i++) {
			ReportCollector tmpCollector = (ReportCollector) list.get(i);
			boolean isTransmissionOK = SlaveFacade.getInstance().sendReportCollector(tmpCollector.getProfileId(), tmpCollector);

			if (!isTransmissionOK) {
				// A failed send merges the unsent collector into the current one for its profile
				// id, so it is retried on the next run.
				this.getCollector(tmpCollector.getProfileId()).mergeCollector(tmpCollector);
				tmpCollector.destroy();
				LoggingFW.log(Level.WARN_INT, this, "Unable to send reports data to the master. Will try again later");
			} else {
				// A collector is destroyed only after the master has accepted it.
				tmpCollector.destroy();
				LoggingFW.log(Level.INFO_INT, this, "Successfully sent report collection data to master");
			}
		}
	}
			
	/**
	 * Sends the status report of every collector
	 */
	public void sendStatusEmails() {
		// Status emails are sent only from a non-slave server.
		if (AppConfig.getInstance().isClusterSlaveEnabled()) {
			return;
		}
		
		// Loop through the collectors
		Enumeration e = collectors.elements();
		while (e.hasMoreElements()) {
			ReportCollector collector = (ReportCollector) e.nextElement();
			collector.sendStatusEmail();
		}
	}

	/**
	 * Fetches the update notification template if it is not present and emails it to the admin
	 */
	static void sendUpdateAvailableEmail(ReportCollectorManager manager) {
		Hashtable values = new Hashtable(11);
		String templatePath = AppConfig.getConfigPath() + "UpdateAvailable.txt";
		values.put("ProductName", SMFrontResourceHandler.getProductName());
		File templateFile = new File(templatePath);
		// The template is downloaded only once. Later runs use the copy saved in the config path.
		if (!templateFile.exists()) {
			String content = XeamsHttpAgent.fetchUrlThroughProxy(SMFrontResourceHandler.getUpdateURL() + "UpdateAvailable.txt");
			if (content == null || content.length() <= 0) {
				LoggingFW.log(Level.ERROR_INT, manager, "Unable to fetch UpdateNotification.txt file from " + SMFrontResourceHandler.getProductName() + "'s web site");
				return;
			}
			TGlob.saveToFile(templateFile, content);
		}
		VersionManager versionManager = new VersionManager();
		versionManager.readLatestFeatures();
		values.put("NewFeatures", versionManager.getLatestFeatureList());
		String[] recipients = VelroniaMail.parseEmails(AppConfig.getInstance().getAdminEmail());
		// Only the first parsed address is used, both as recipient and as sender.
		if (recipients == null || recipients.length == 0) {
			LoggingFW.log(Level.ERROR_INT, manager, "Unable to status email. Recipients' address is invalid. Value = " + AppConfig.getInstance().getAdminEmail());
			return;
		}
		String body = TGlob.includeFile(templatePath, values);
		try {
			String subject = "New update available for " + SMFrontResourceHandler.getProductName() + " version "
					+ versionManager.getVersion("Xeams.jar") + " build " + versionManager.getBuildNumber("Xeams.jar");
			MimeMessage message = VelroniaMail.sendMessage("", body, subject, recipients[0], "", "",
					SMFrontResourceHandler.getProductName() + " Admin Console", recipients[0], true, false, null);
			String rfc822String = VelroniaMail.getRfc822String(message);
			SmtpQueue.getInstance().pushInQueue(new EmailBodyBytes(rfc822String.getBytes()), AppConfig.getInstance().getAdminEmail());
			// The notification flag is cleared only after the message is queued, so a failed
			// attempt is retried.
			AppConfig.getInstance().setSendAutoUpdateNotification(false);
			AppConfig.getInstance().saveConfig();
		} catch (VelroniaException e) {
			LoggingFW.log(Level.ERROR_INT, manager, "Unable to send email to queue. " + e.getMessage());
		}
	}

	static void initializeAllCollectors(ReportCollectorManager manager) {
		for (ReportCollector collector : new ArrayList<ReportCollector>((Collection<ReportCollector>) manager.collectors.values())) {
			collector.initializeData();
		}
	}

	static void clearAllCachesAndReconnect(ReportCollectorManager manager) {
		List cachedObjects = CacheManager.getInstance().getCachedObjects();
		for (int i = 0; i < cachedObjects.size(); i++) {
			((CacheContract) cachedObjects.get(i)).clearCache();
		}
		// The pool reconnects only after every registered cache has been cleared.
		ConnectionPool.getInstance().reconnect();
	}

	static void startBackgroundTask(ReportCollectorManager manager) {
		// The background task runs only when CURRENT_PROG is 1.
		if (AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS) {
			BackgroundTask task = new BackgroundTask(manager);
			new Thread(task).start();
		}
	}
}
