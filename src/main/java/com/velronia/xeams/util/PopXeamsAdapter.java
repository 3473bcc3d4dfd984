/*
 * Saves the main settings of a PopXeamsFrame to an XML file in the config directory and loads them
 * back, and keeps each POP account in its own file handled by PopProfileAdapter. readProfile
 * parses the main file through the inherited readConfigFile and getEmbeddedNodeValue, then loads
 * every account file named under popProfiles through addProfile. saveProfile builds the inherited
 * document from scratch, writes each account to a newly generated file name and stores those names
 * in the main file. Both methods use the inherited document field, so a save replaces whatever an
 * earlier read parsed.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.xml.XmlConfigAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.popxeams.panel.MailSettings;
import com.velronia.xeams.popxeams.panel.PopXeamsFrame;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes a PopXeams profile.
 * 
 */
public class PopXeamsAdapter extends XmlConfigAdapter {

	/**
	 * The path is resolved from AppConfig.getConfigPath() when each adapter is constructed,
	 * because this is an instance field and not a static one.
	 */
	public final String POP_XEAMS_PROFILE_FILENAME = AppConfig.getConfigPath() + "PopXeamsConfig.xml";

	/**
	 * Returns a new pop profile object based on the file specified in the input
	 */
	public MailSettings addProfile(String filename) {
		PopProfileAdapter adp = new PopProfileAdapter();
		MailSettings mailSettings = new MailSettings();

		// When PopProfileAdapter reports failure the result is null, so callers can drop an
		// unreadable account file instead of keeping a half-filled MailSettings.
		if (adp.readProfile(mailSettings, filename) == false) {
			return null;
		}
		return mailSettings;
	}

	/**
	 * Reads the PopXeams profile
	 */
	public boolean readProfile(PopXeamsFrame popXeamsData) {

		File file = new File(POP_XEAMS_PROFILE_FILENAME);
		// A missing file is not an error: the frame gets rules profile id 100, keeps its other
		// values, and the method reports success, so a first run starts from defaults.
		if (!(file.exists())) {
			popXeamsData.setRulesProfileId(100);
			return true;
		}
		if (readConfigFile(POP_XEAMS_PROFILE_FILENAME) == false) {
			return false;
		}
		/* Get the Rule Profile Id */
		try {
			// A missing or non-numeric id ends the read with false before any other field or
			// account is loaded.
			popXeamsData.setRulesProfileId(Integer.parseInt(getEmbeddedNodeValue("rulesProfileId")));
		} catch (NumberFormatException nfe) {
			LoggingFW.log(Level.ERROR_INT, this,
					"Profile id is not an integer");
			return false;
		}
		/* Get the checking interval */
		try {
			// A bad interval, unlike a bad id, can be recovered from: it falls back to 20 and
			// reading goes on.
			popXeamsData.setCheckingInterval(Integer.parseInt(getEmbeddedNodeValue("checkingInterval")));
		} catch (NumberFormatException nfe) {
			LoggingFW.log(Level.WARN_INT, this,
					"Checking interval is not an integer. Will set to 20");
			popXeamsData.setCheckingInterval(20);
		}
		popXeamsData.setProxyHost(getEmbeddedNodeValue("proxyHost"));
		popXeamsData.setProxyUser(getEmbeddedNodeValue("proxyUser"));
		popXeamsData.setProxyPwd(getEmbeddedNodeValue("proxyPwd"));
		String txt = getEmbeddedNodeValue("autoUpdate");
		// Only the text true, in any letter case, turns the flag on; a missing element (null) or
		// any other text turns it off.
		popXeamsData.setAutoUpdate(txt != null && txt.equalsIgnoreCase("true"));
		txt = getEmbeddedNodeValue("webProxyEnabled");
		popXeamsData.setWebProxyEnabled(txt != null && txt.equalsIgnoreCase("true"));

		try {
			// A missing or non-numeric port makes parseInt throw, which clears both port and host
			// so the proxy counts as unused; the user and password set above are kept.
			popXeamsData.setProxyPort(Integer.parseInt(getEmbeddedNodeValue("proxyPort")));
		} catch (NumberFormatException nfe) {
			LoggingFW.log(Level.ERROR_INT, this, "Invalid value specified for Proxy Port. Will assume no proxy server is being used");
			popXeamsData.setProxyPort(0);
			popXeamsData.setProxyHost("");

		}
		popXeamsData.setEmailViewer(getEmbeddedNodeValue("emailViewerPath"));

		// Read the POP profiles
		Node descriptorNode = goDeepAndGetElementNode("popProfiles", 3);

		NodeList nl = descriptorNode.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			Node profileNode = nl.item(i);
			// Whitespace text nodes from the indentation that saveProfile writes are skipped here.
			if (profileNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			profileNode = nl.item(i);
			if (profileNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// An account whose file fails to load is skipped without a log entry, so the list can
			// be shorter than the number of entries in the file.
			MailSettings mailSettings = addProfile(getEmbeddedNodeValue(profileNode));
			if (mailSettings != null) {
				popXeamsData.getPopProfiles().add(mailSettings);
			}

		}
		return true;
	} 

	/**
	 * Saves the PopXeams profile
	 */
	public boolean saveProfile(PopXeamsFrame popXeamsData) {

		LoggingFW.log(Level.DEBUG_INT, this, "About to save the PopXeams configuration to " + POP_XEAMS_PROFILE_FILENAME);

		// Starting a new document throws away anything a previous readProfile parsed into the
		// inherited field.
		document = createNewDocument();

		// Create the root element first
		Node nodePopXeamsProfile = document.createElement("PopXeamsProfile");
		document.appendChild(nodePopXeamsProfile);

		// Rule Profile
		Element element1 = document.createElement("rulesProfileId");
		element1.appendChild(document.createTextNode("" + popXeamsData.getRulesProfileId()));
		// extraPadding adds indentation text for the given nesting level, which keeps the saved
		// file readable; readProfile ignores these nodes because they are not elements.
		nodePopXeamsProfile.appendChild(extraPadding(1));
		nodePopXeamsProfile.appendChild(element1);

		// Checking Interval
		Element element2 = document.createElement("checkingInterval");
		element2.appendChild(document.createTextNode("" + popXeamsData.getCheckingInterval()));
		nodePopXeamsProfile.appendChild(extraPadding(1));
		nodePopXeamsProfile.appendChild(element2);

		// Email viewer
		Element element3 = document.createElement("emailViewerPath");
		// The element order here differs from the order in readProfile, which does no harm because
		// readProfile looks each element up by name.
		element3.appendChild(document.createTextNode(popXeamsData.getEmailViewer()));
		nodePopXeamsProfile.appendChild(extraPadding(1));
		nodePopXeamsProfile.appendChild(element3);

		// Proxy Host
		Element element4 = document.createElement("proxyHost");
		element4.appendChild(document.createTextNode(popXeamsData.getProxyHost()));
		nodePopXeamsProfile.appendChild(extraPadding(1));
		nodePopXeamsProfile.appendChild(element4);

		// Proxy Port
		element4 = document.createElement("proxyPort");
		element4.appendChild(document.createTextNode(popXeamsData.getProxyPort() + ""));
		nodePopXeamsProfile.appendChild(extraPadding(1));
		nodePopXeamsProfile.appendChild(element4);

		// Proxy User
		element4 = document.createElement("proxyUser");
		element4.appendChild(document.createTextNode(popXeamsData.getProxyUser()));
		nodePopXeamsProfile.appendChild(extraPadding(1));
		nodePopXeamsProfile.appendChild(element4);

		// Proxy Password
		element4 = document.createElement("proxyPwd");
		element4.appendChild(document.createTextNode(popXeamsData.getProxyPwd() + ""));
		nodePopXeamsProfile.appendChild(extraPadding(1));
		nodePopXeamsProfile.appendChild(element4);

		// Auto Update
		element4 = document.createElement("autoUpdate");
		// Booleans are written as true or false, which matches the equalsIgnoreCase check in
		// readProfile.
		element4.appendChild(document.createTextNode(popXeamsData.isAutoUpdate() + ""));
		nodePopXeamsProfile.appendChild(extraPadding(1));
		nodePopXeamsProfile.appendChild(element4);

		// Web Proxy Enabled
		element4 = document.createElement("webProxyEnabled");
		element4.appendChild(document.createTextNode(popXeamsData.isWebProxyEnabled() + ""));
		nodePopXeamsProfile.appendChild(extraPadding(1));
		nodePopXeamsProfile.appendChild(element4);

		// POP Profiles
		Node popProfilesNode = document.createElement("popProfiles");
		Node popProfileNode;
		List popProfiles = popXeamsData.getPopProfiles();
		for (int i = 0; i < popProfiles.size(); i++) {
			popProfileNode = document.createElement("popProfile");
			MailSettings mailSettings = (MailSettings) popProfiles.get(i);

			PopProfileAdapter adp = new PopProfileAdapter();
			// Every save writes each account to a new file whose name TGlob.generateFileName
			// derives from the account password, and only that name goes into the main file.
			String randomFile = TGlob.generateFileName(mailSettings.getPassword()); 
			adp.saveProfile(mailSettings, randomFile);
			popProfileNode.appendChild(document.createTextNode(randomFile));

			popProfilesNode.appendChild(extraPadding(2)); 
			popProfilesNode.appendChild(popProfileNode);
			// The last entry gets level-1 padding so that the closing popProfiles tag lines up
			// with its siblings; earlier entries get level 2.
			popProfilesNode.appendChild(extraPadding(i == popProfiles.size() - 1 ? 1 : 2));
		}

		nodePopXeamsProfile.appendChild(extraPadding(1)); 
		nodePopXeamsProfile.appendChild(popProfilesNode);

		nodePopXeamsProfile.appendChild(extraPadding(0)); // This is the last node
															// so add minimum padding and
															// one newline

		saveDocument(POP_XEAMS_PROFILE_FILENAME);
		return true;

	}

}
