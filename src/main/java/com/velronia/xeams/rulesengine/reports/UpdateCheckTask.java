package com.velronia.xeams.rulesengine.reports;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.AutoUpdateStatus;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.VersionManager;
import com.velronia.xeams.util.Watchdog;

/**
 * Checks for new updates after 1 min.
 * 
 */
final class UpdateCheckTask implements Runnable {
	
	private ReportCollectorManager manager;
	
	/**
	 * Constructor
	 */
	UpdateCheckTask(ReportCollectorManager manager) {
		super();
		this.manager = manager;
	}
	
	
	public final void run() {
		// Check for Updates if there are any updates required
		try {
			// One minute, 60000 ms.
			Thread.sleep(60 * 1000 * 1 * 1);
		} catch (InterruptedException e) {
			// Not a problem
			
		}
		
		// Check for updates if update is available
		VersionManager versionManager = new VersionManager();
		if (versionManager.isUpdateRequired(null)) {
			if (AppConfig.getInstance().isAutoUpdateEnabled()) {
				// Wait for a random time between 1 min and 60 mins before downloading
				TGlob.sleep(TGlob.getARandomInt(60000, 60 * 60 * 1000));

				LoggingFW.log(Level.INFO_INT, this, "Downloading new files as part of auto update");
				versionManager.downloadRequiredResourcesST(AutoUpdateStatus.getInstance(), false);
				
				// Set a flag to send notification when the user connects
				AppConfig.getInstance().setSendAutoUpdateNotification(true);
				AppConfig.getInstance().saveConfig();
				
				LoggingFW.log(Level.INFO_INT, this, "Restarting rules engine after auto update");
				Watchdog.getInstance().restartRulesEngine();
			}
			else {
				// Auto update is not enabled. Send a notification about the update
				ReportCollectorManager.sendUpdateAvailableEmail(this.manager);
				// Returning here skips the "no updates" log below.
				return;
			}
		}
		LoggingFW.log(Level.INFO_INT, this, "No updates are required. All files are up to date");	
	}
}
