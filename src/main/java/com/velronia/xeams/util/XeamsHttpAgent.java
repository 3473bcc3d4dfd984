package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpAgent;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

/**
 * HttpAgent that goes out through the HTTP proxy configured in AppConfig, if one is enabled.
 */
public class XeamsHttpAgent extends HttpAgent {

	public XeamsHttpAgent(int ms) {
		super(ms);
		AppConfig config = AppConfig.getInstance();
		if (config.isHttpProxyEnabled()) {
			setProxy(config.getHttpProxyHost(), config.getHttpProxyPort(), config.getHttpProxyUid(), config.getHttpProxyPwd());
		}
	}

	/**
	 * Fetches the url through the configured proxy. Returns null if it could not be fetched
	 * or the server did not answer with a 2xx code.
	 */
	public static String fetchUrlThroughProxy(String urlString) {
		XeamsHttpAgent agent = new XeamsHttpAgent(10000);
		try {
			String s = agent.fetchHtml(urlString);
			int code = agent.getResponseCode();
			return (code < 200 || code >= 300) ? null : s;
		} catch (VelroniaException e) {
			LoggingFW.log(Level.WARN_INT, "XeamsHttpAgent", e.getMessage());
			return null;
		} finally {
			agent.disconnect();
		}
	}
}
