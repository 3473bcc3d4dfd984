package com.velronia.xeams.rulesengine.reports;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.ArchiveConfigFiles;

/**
 * Periodically saves all collectors
 */
final class CollectorSaveTask implements Runnable {
	
	private ReportCollectorManager manager;
	
	/**
	 * Constructor
	 */
	CollectorSaveTask(ReportCollectorManager manager) {
		this.manager = manager;
	}

	/**
	 * Find out the date now, wait for 10 mins, and save all report collectors
	 */
	public final void run() {
		try {
			while (true) {
				// The date is taken before sleeping, so a midnight crossing is seen and the last
				// save is filed under the day it belongs to.
				final String dateBeforeSleep = TGlob.calculateDateString();
				Thread.sleep(10 * 60 * 1000);

				LoggingFW.log(Level.DEBUG_INT, this, "Saving collector data");
				// false is passed for routine saves; true only on the close-of-day save.
				this.manager.saveAllCollectors(false, dateBeforeSleep);

				// If the date changed while sleeping, run the close-of-day tasks
				if (!dateBeforeSleep.equals(TGlob.calculateDateString())) {
					LoggingFW.log(Level.INFO_INT, this, "Running close-of-day tasks");

					// Send out status emails
					this.manager.sendStatusEmails();

					// Save all collectors once more
					this.manager.saveAllCollectors(true, dateBeforeSleep);

					// Start the collectors afresh for the new day
					ReportCollectorManager.initializeAllCollectors(this.manager);

					// Archive the config files
					new ArchiveConfigFiles().createConfigArchive(AppConfig.getConfigPath(), true);

					// Clear the caches and reconnect to the database
					ReportCollectorManager.clearAllCachesAndReconnect(this.manager);
					
					// Check for updates on a thread of its own
					ReportCollectorManager.startBackgroundTask(this.manager);
				}
			}
		} catch (InterruptedException e) {
		}

	}

}
