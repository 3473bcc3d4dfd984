/*
 * On its own thread, waits through sleepIfNecessary and then starts the connector's SmtpProxy on
 * its primary port, forwarding to the configured target host and port.
 */
package com.velronia.xeams.connector;

import com.velronia.xeams.util.AppConfig;

final class ProxyStarter implements Runnable {

	private ProxyConnector proxyConnector;

	ProxyStarter(ProxyConnector proxyConnector){
		this.proxyConnector = proxyConnector;
	}

	public final void run() {

		ProxyConnector.sleepIfNecessary();
		proxyConnector.smtpProxy.startProxy(AppConfig.getInstance().getTargetSmtpHost(), AppConfig.getInstance().getTargetSmtpPort());
	}
}
