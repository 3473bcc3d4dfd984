package com.velronia.xeams;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ip2country.IP2CountryLookup;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.imap.server.ImapServer;
import com.velronia.commons.util.net.pop3.server.Pop3Server;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;
import com.velronia.xeams.connector.ConnectorEngine;
import com.velronia.xeams.connector.ProfileSelector;
import com.velronia.xeams.connector.ProxyConnector;
import com.velronia.xeams.db.DBConfigurator;
import com.velronia.xeams.db.DBPatcher;
import com.velronia.xeams.imap.ImapConsumerFactory;
import com.velronia.xeams.pop3.Pop3ConsumerFactory;
import com.velronia.xeams.pop3.PopFetcher;
import com.velronia.xeams.remote.MasterFacade;
import com.velronia.xeams.remote.SlaveFacade;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.reports.ReportCollectorManager;
import com.velronia.xeams.stagingserver.StagingServer;
import com.velronia.xeams.users.UserManager;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.ArchiveManager;
import com.velronia.xeams.util.BackupManager;
import com.velronia.xeams.util.EngineStarter;
import com.velronia.xeams.util.IjazatManager;
import com.velronia.xeams.util.Jamadar;
import com.velronia.xeams.util.LeftOverProcessor;
import com.velronia.xeams.util.LoggingConfigurator;
import com.velronia.xeams.util.MessageFileCacheManager;
import com.velronia.xeams.util.MessagePathFixer;
import com.velronia.xeams.util.NewsReader;
import com.velronia.xeams.util.ProfileUpdater;
import com.velronia.xeams.util.SmtpQueue;
import com.velronia.xeams.util.Supporter;
import com.velronia.xeams.util.VersionManager;
import com.velronia.xeams.webfront.servlet.WebServer;

/**
 * The Rules Engine's main class: creates the server's parts from AppConfig, starts the
 * listeners that it enables and the background work, and returns. A shutdown hook stops them
 * again when the JVM exits.
 */
public class ServerStarter {

	private static final String LOG = ServerStarter.class.getName();

	private static ConnectorEngine connector = null;

	public static void main(String[] args) {
		AppConfig.CURRENT_PROG = AppConfig.PROG_XEAMS;
		LoggingFW.log(Level.INFO_INT, LOG, "Starting the Rules Engine");

		// Reads config/AppConfig.xml; the SSL settings must be in place before any SSL listener
		AppConfig config = AppConfig.getInstance();
		LoggingConfigurator.getInstance().loadConfiguration();
		config.configureSSLProperties();

		// The message log, honey pots, fingerprints and report history are kept in Derby
		DBConfigurator.getInstance();
		try {
			new DBPatcher().checkAll();
		} catch (VelroniaException e) {
			LoggingFW.log(Level.ERROR_INT, LOG, "Unable to patch the database. " + e.getMessage(), e);
		}

		// What the listeners use; the workers share one sequence of LCIDs
		SequenceGenerator.getInstance();
		UserManager.getInstance();
		VersionManager.mergeProfile(true);
		IP2CountryLookup.getInstance();
		REProfileManager.getInstance().getProfile(1);
		int[] profileIds = ProfileSelector.getInstance().getAllProfileId();
		for (int i = 0; profileIds != null && i < profileIds.length; i++) {
			REProfileManager.getInstance().getProfile(profileIds[i]);
		}
		MessageFileCacheManager.getInstance();
		SmtpQueue.getInstance();
		ReportCollectorManager.getInstance();
		IjazatManager.getInstance();

		// Listeners
		ProxyConnector.getInstance().startServer();
		if (config.isStagingServerEnabled()) {
			StagingServer.getInstance().startServer();
		}
		Pop3Server.getInstance().startServer(config.getPop3Port(), config.getPop3SSLPort(), new Pop3ConsumerFactory());
		ImapServer.getInstance().startServer(config.getImapPort(), config.getImapSSLPort(), new ImapConsumerFactory());
		connector = new ConnectorEngine();
		new Thread(new Runnable() {
			public void run() {
				connector.start();
			}
		}, "ConnectorEngine").start();
		WebServer.start(config.getWebServerPort());
		if (config.isClusterMasterEnabled()) {
			MasterFacade.getInstance();
		} else if (config.isClusterSlaveEnabled()) {
			SlaveFacade.getInstance();
		}

		// Background work
		Jamadar.getInstance();
		ProfileUpdater.getInstance();
		BackupManager.getInstance();
		if (config.isPopFetchEnabled()) {
			PopFetcher.getInstance().startThread();
		}
		ArchiveManager.beginWork();
		new LeftOverProcessor().process(System.currentTimeMillis());
		new MessagePathFixer().fixNow();
		Supporter.delayedCheck();
		NewsReader.getInstance();

		Runtime.getRuntime().addShutdownHook(new Thread("ServerStarter shutdown") {
			public void run() {
				shutdown();
			}
		});
		LoggingFW.log(Level.INFO_INT, LOG, "Rules Engine started");
	}

	/**
	 * Stops the listeners, runs the scheduled tasks a last time, saves what is kept in memory
	 * and stops the database and logging.
	 */
	public static void shutdown() {
		LoggingFW.log(Level.INFO_INT, LOG, "Stopping the Rules Engine");
		EngineStarter.shutdownInProgress = true;
		ProxyConnector.getInstance().stopServer();
		StagingServer.getInstance().stopServer();
		Pop3Server.getInstance().stopServer();
		ImapServer.getInstance().stopServer();
		WebServer.stop();
		if (connector != null) {
			connector.stop();
		}
		ScheduledTaskManager.getInstance().waitForTasksToComplete(60000);
		ScheduledTaskManager.getInstance().runAllNow(true);
		ReportCollectorManager.getInstance().saveAllCollectors(false, TGlob.calculateDateString());
		MessageFileCacheManager.getInstance().saveCacheToDisk();
		DBConfigurator.getInstance().shutdown();
		LoggingFW.log(Level.INFO_INT, LOG, "Rules Engine stopped");
		LoggingFW.terminate();
	}
}
