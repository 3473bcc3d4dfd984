/*
 * On its own thread, waits through sleepIfNecessary and then calls startProxy2 on the connector's
 * SmtpProxy, forwarding to the configured target host and port.
 */
package com.velronia.xeams.connector;

import com.velronia.xeams.util.AppConfig;

final class SecondaryProxyStarter implements Runnable {

	private ProxyConnector proxyConnector;

	SecondaryProxyStarter(ProxyConnector proxyConnector){
		this.proxyConnector = proxyConnector;
	}

	public final void run() {

		ProxyConnector.sleepIfNecessary();
		proxyConnector.smtpProxy.startProxy2(AppConfig.getInstance().getTargetSmtpHost(), AppConfig.getInstance().getTargetSmtpPort());
	}
}
