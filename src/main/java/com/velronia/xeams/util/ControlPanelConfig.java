/*
 * Holds the control panel's proxy settings and auto-update flag, backed by ControlPanelConfig.xml
 * under the application's config path. Construction reads the file through XmlConfigFile into the
 * fields. The setters change only memory until saveConfig rebuilds the whole XML document from the
 * fields and writes it back. getInstance hands out one shared copy, but the public constructor
 * also allows separate ones, each loaded on creation.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.xml.XmlConfigFile;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ControlPanelConfig extends XmlConfigFile {

	private String proxyHost 		= null;
	private int proxyPort			= 0;
	private String proxyUser      	= null;
	private String proxyPwd       	= null;
	private boolean autoUpdate    	= false;
		
	private static ControlPanelConfig instance = null;
	private final static String configFilePath = 
		AppConfig.getConfigPath() + "ControlPanelConfig.xml";		

	public ControlPanelConfig() {
		super();
		loadConfig();
	}

	private boolean loadConfig() {

		// A missing or unreadable file leaves the defaults: null host, user and password, port 0
		// and auto-update off.
		if (!new File(configFilePath).exists()) {
			return false;
		}

		if (!readConfigFile(configFilePath)) {
			return false;
		}

		try {
			proxyHost = getEmbeddedNodeValue("proxyHost");
			proxyUser = getEmbeddedNodeValue("proxyUser");
			proxyPwd = getEmbeddedNodeValue("proxyPwd");
			String autoUpdateValue = getEmbeddedNodeValue("autoUpdate");
			// Only the exact text "true" turns auto-update on; "TRUE" or a missing value leave it
			// off.
			autoUpdate = (autoUpdateValue != null && autoUpdateValue.equals("true")) ? true : false;
			try {
				// A non-numeric port resets the port to 0 and also clears the host, so
				// getProxyHost then returns an empty string.
				proxyPort = Integer.parseInt(getEmbeddedNodeValue("proxyPort"));
			} catch (java.lang.NumberFormatException nfe) {
				LoggingFW.log(
						Level.WARN_INT,
						this,
						"Proxy port is invalid. Will be set to 0");
				proxyPort = 0;
				proxyHost = null;
			}

			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
			return false;
		}
	}

	public boolean saveConfig() {

		LoggingFW.log(
				Level.DEBUG_INT,
				this,
				"About to save Control Panel Config. File name is "
						+ configFilePath);

		// Starts from an empty document, so only the five elements written below end up in the
		// file.
		document = createNewDocument();

		Node cpConfig = document.createElement("ControlPanelConfiguration");
		document.appendChild(cpConfig);
		Element proxyHost = document.createElement("proxyHost");
		proxyHost.appendChild(document.createTextNode(this.proxyHost));
		cpConfig.appendChild(extraPadding(1));
		cpConfig.appendChild(proxyHost);
		Element proxyPort = document.createElement("proxyPort");
		proxyPort.appendChild(document.createTextNode("" + this.proxyPort));
		cpConfig.appendChild(extraPadding(1));
		cpConfig.appendChild(proxyPort);
		Element proxyUser = document.createElement("proxyUser");
		proxyUser.appendChild(document.createTextNode(this.proxyUser));
		cpConfig.appendChild(extraPadding(1));
		cpConfig.appendChild(proxyUser);
		Element proxyPwd = document.createElement("proxyPwd");
		proxyPwd.appendChild(document.createTextNode(this.proxyPwd));
		cpConfig.appendChild(extraPadding(1));
		cpConfig.appendChild(proxyPwd);
		Element autoUpdate = document.createElement("autoUpdate");
		// Written as "true" or "false", which loadConfig reads back unchanged.
		autoUpdate.appendChild(document.createTextNode(""+ this.autoUpdate));
		cpConfig.appendChild(extraPadding(1));
		cpConfig.appendChild(autoUpdate);

		saveDocument(configFilePath);
		return true;
	}

	public static ControlPanelConfig getInstance() {
		if (instance == null) {
			instance = new ControlPanelConfig();
		}
		return instance;
	}

	public boolean isAutoCheck() {
		return autoUpdate;
	}

	public String getProxyHost() {
		// Only the host maps null to an empty string; the user and password getters return null as
		// stored.
		if (this.proxyHost == null){
			return "";
		}else{
			return this.proxyHost;
		}
	}

	public int getProxyPort() {
		return this.proxyPort;
	}

	public String getProxyPwd() {
		return this.proxyPwd;
	}

	public String getProxyUser() {
		return this.proxyUser;
	}

	public void setAutoCheck(boolean b) {
		this.autoUpdate = b;
	}

	public void setProxyHost(String string) {
		this.proxyHost = string;
	}

	public void setProxyPort(int i) {
		this.proxyPort = i;
	}

	public void setProxyPwd(String string) {
		this.proxyPwd = string;
	}

	public void setProxyUser(String string) {
		this.proxyUser = string;
	}

}
