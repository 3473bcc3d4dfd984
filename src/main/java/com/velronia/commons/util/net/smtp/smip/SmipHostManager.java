package com.velronia.commons.util.net.smtp.smip;

import com.velronia.commons.util.net.smtp.a.SmartHost;
import com.velronia.commons.util.net.smtp.a.SmartHostRegistry;

/**
 * Gives access to the configured smart hosts, which SmartHostRegistry reads from smartHosts.dat.
 */
public final class SmipHostManager {

	private static SmipHostManager instance = null;

	private SmipHostManager() {
	}

	public static SmipHostManager getInstance() {
		if (instance == null) {
			instance = new SmipHostManager();
		}
		return instance;
	}

	/**
	 * @return the first configured smart host, or null if there is none
	 */
	public SmipHost getPrimaryHost() {
		SmartHost sh = SmartHostRegistry.getInstance().getPrimaryHost();
		return sh == null ? null : new SmipHost(sh);
	}
}
