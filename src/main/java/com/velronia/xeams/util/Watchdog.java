package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

/**
 * Singleton that restarts the rules engine: it spawns a new EngineStarter, which applies the
 * files in the patches directory and starts the engine again, and then ends this JVM.
 */
public class Watchdog {

	private static Watchdog instance = null;

	private Watchdog() {
	}

	public static synchronized Watchdog getInstance() {
		if (instance == null) {
			instance = new Watchdog();
		}
		return instance;
	}

	/**
	 * Spawns the engine starter and exits shortly after, on a separate thread
	 */
	public void restartRulesEngine() {
		LoggingFW.log(Level.INFO_INT, this, "Restarting the rules engine");
		EngineStarter.restarting = true;
		EngineStarter.spawnEngineStarter();
		new Thread(new DelayedExit(this)).start();
	}
}
