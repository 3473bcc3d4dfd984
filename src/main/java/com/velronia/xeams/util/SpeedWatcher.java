package com.velronia.xeams.util;

import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.File;
import java.util.List;

/**
 * Checks for speed of DNS lookup and other such things
 */

public class SpeedWatcher implements ScheduledTask {
	
	private static SpeedWatcher instance = null;
	
	volatile long dnsLookupSpeed;
	volatile long httpFetchSpeed;
	volatile boolean dnsFine;
	volatile boolean httpClientFine;
	
	volatile long lastCheckTime;

	public static SpeedWatcher getInstance() {
		if ( instance == null ) 
			instance = new SpeedWatcher();
		return instance;
	}
	
	private SpeedWatcher() { 
		// Put this instance in scheduler list
		ScheduledTaskManager.getInstance().register(this);
		dnsLookupSpeed = 0L;
		httpFetchSpeed = 0L;
	}
	
	/**
	 * Check disk space on the disk mapped to <code>folder</code>. If there is not enough space as set in global object,
	 * send notification to admin
	 * @param folder - Folder on the disk that needs to be checked for space left on disk
	 * @param message 
	 * @return <code>true</code> if there is not enough space left
	 */
	final boolean checkDiskSpace(File folder, String message) {
		long spaceLeft = folder.getFreeSpace();
		long spaceBuffer = AppConfig.getInstance().getFreeDiskThreshold() * 1024L * 1024L;
		// A missing or unreadable path reports 0 free bytes, so the 1000-byte floor keeps such a
		// folder from raising an alert. The threshold is in megabytes: 500 gives 524,288,000
		// bytes.
		if ( spaceLeft > 1000L 
			 && spaceLeft < spaceBuffer ) {
			// Got a situation
			Alerter alerter = new Alerter();
			alerter.sendAlertToAdmin("You are running out of disk space on " + folder, 
					alerter.getAlertBodyHeader()
					+ "You are running out of disk space. Details:"
					+ "\r\n"
					+ "\r\n"
					+ "Machine name: " + HostInfo.getLocalHostName()
					+ "\r\n"
					+ "Path: " + folder.getAbsolutePath() 
					+ "\r\n"
					+ "Space left: " + TGlob.formatFileSize(spaceLeft)
					);
			return true;
		}
		return false;
	}

	/**
	 * Get dns Lookup Speed in milli seconds
	 */
	public long getDnsLookupSpeed() {
		return dnsLookupSpeed;
	}

	/**
	 * Get DNS server used for lookups
	 */
	public String getDnsServer() {
		return DNSLookup.getDNSServer();
	}

	/**
	 * Get http fetch speed in milli seconds
	 * @return the httpFetchSpeed
	 */
	public long getHttpFetchSpeed() {
		return httpFetchSpeed;
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.scheduler.ScheduledTask#getScheduledTaskName()
	 */
	public String getScheduledTaskName() {
		return "Ensures that all processes are running at optimal speed";
	}
	
	/**
	 * Return true if DNS lookup speed is fast enough
	 */
	public boolean isDnsFastEnough() {
		// Speeds start at 0, so this is true before any check has run.
		if ( dnsLookupSpeed < 15000L )
			return true;
		return false;
	}

	/**
	 * Returns true of dns lookups are being resolved with proper speed
	 * @return the dnsFine
	 */
	public boolean isDnsFine() {
		return dnsFine;
	}


	/**
	 * Returns true if DNS and HttpClient both are working fine
	 */
	public boolean isEveryThingOk() {
		// dnsFine and httpClientFine start false, so this stays false until a speed check has
		// succeeded.
		if ( ! ( dnsFine && httpClientFine ) )
			return false;
		if ( ! isDnsFastEnough() ) // DNS is fine but is lagging behind
			return false;
		if ( ! isHttpFastEnough() ) // HTTP fetch is fine but is lagging behind
			return false;
		return true;
	}

	/**
	 * Returns true if HTTP fetches are working, false otherwise
	 * @return the httpClientFine
	 */
	public boolean isHttpClientFine() {
		return httpClientFine;
	}

	/**
	 * Returns true if the HTTP fetch is fast enough
	 */
	public boolean isHttpFastEnough() {
		if ( httpFetchSpeed < 20000L )
			return true;
		return false;
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.scheduler.ScheduledTask#runScheduledTask(boolean)
	 */
	public void runScheduledTask(boolean cancelled) {
		if (cancelled) return;
		SpeedCheckTask scTask = new SpeedCheckTask(this);
		// The check runs on its own thread so slow DNS or HTTP calls do not hold up the scheduler.
		new Thread(scTask).start();
	}

	/**
	 * Measures DNS lookup and HTTP fetch times and records whether both work
	 */
	static void checkSpeed(SpeedWatcher watcher) {
		String[] recordTypes = {"A"};
		long startTime = System.currentTimeMillis();
		List list = DNSLookup.getInstance().lookupAll("", "google.com", recordTypes, false);
		// The first result that is a valid IP sets dnsFine and ends the loop. ERROR or NOTFOUND
		// clears it, and any other result leaves it alone. An empty list keeps the value from the
		// previous run.
		for (int i = 0; i < list.size(); i++) {
			String result = (String) list.get(i);
			if ( !result.equals("ERROR") && !result.equals("NOTFOUND") ) {
				if ( TGlob.isValidIP(result) ) {
					watcher.dnsFine = true;
					break;
				}
			} else {
				watcher.dnsFine = false;
			}
		}
		// The time covers the whole lookup call plus the loop, whatever its outcome.
		watcher.dnsLookupSpeed = System.currentTimeMillis() - startTime;
		
		startTime = System.currentTimeMillis();
		String content = XeamsHttpAgent.fetchUrlThroughProxy("http://www.google.com");
		if ( content != null && content.trim().length() != 0 )
			watcher.httpClientFine = true;
		else
			watcher.httpClientFine = false;
		watcher.httpFetchSpeed = System.currentTimeMillis() - startTime;
	}

	/**
	 * Checks disk space at most once an hour, stopping at the first location that is low on space
	 */
	static synchronized void checkDiskSpaces(SpeedWatcher watcher) {
		// lastCheckTime starts at 0, so the first run always checks. After that, checks happen at
		// most once every 3,600,000 ms (one hour).
		if ( watcher.lastCheckTime <= System.currentTimeMillis() - 3600000L ) {
			watcher.lastCheckTime = System.currentTimeMillis();
			// Only one alert goes out per hour, for the first location found low.
			if ( !watcher.checkDiskSpace(new File(RulesProfile.getFolderName(RulesProfile.GOOD)), "message repository") )
				if ( !watcher.checkDiskSpace(new File(AppConfig.getConfigPath()), "Installation directory") )
					watcher.checkDiskSpace(new File(System.getProperty("java.io.tmpdir")), "Temporary directory");
		}
	}

}
