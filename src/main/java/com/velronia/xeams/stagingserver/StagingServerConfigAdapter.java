/*
 * Loads and stores staging server settings as StagingServerConfig.xml, using the DOM helpers
 * inherited from XmlDocumentAdapter. readConfig parses the file and copies the bind address, three
 * SMTP ports, the open relay flag, handled domains with their forwardTo targets and relay hosts
 * into a caller's StagingServerConfig. saveConfig builds a new document from such a config with
 * the same element names and writes it back to the same path, so its output is what readConfig
 * looks for.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.xml.XmlDocumentAdapter;
import com.velronia.xeams.bean.LocalDomain;
import com.velronia.xeams.util.AppConfig;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StagingServerConfigAdapter extends XmlDocumentAdapter {
	/**
	 * The file name is appended with no separator, so the path from AppConfig.getConfigPath must
	 * already end in one.
	 */
	private static final String configFilePath = AppConfig.getConfigPath() + "StagingServerConfig.xml";

	
	// Returns true if we were able to read the configuration. Returns false it the 
	// configuration does not exist or there it occurred an error while reading it. 
	public boolean readConfig(StagingServerConfig currentConfig) {

		// A missing file returns false before any parsing, leaving currentConfig untouched.
		if( !(new File(configFilePath).exists()) ) {
			return false;
		}

		if( !readConfigFile(configFilePath) ) {
			return false;
		}
		
		try {
			currentConfig.setBindIp(getEmbeddedNodeValue("bindIP"));
			// The second arguments are the defaults handed to getEmbeddedNodeValueInt: 12500 for
			// smtpPort, and -1 for smtpPort2 and smtpPortSSL.
			currentConfig.setSmtpPort(getEmbeddedNodeValueInt("smtpPort", 12500));
			currentConfig.setSmtpPort2(getEmbeddedNodeValueInt("smtpPort2", -1));
			currentConfig.setSmtpPortSSL(getEmbeddedNodeValueInt("smtpPortSSL", -1));

			String tempStr = getEmbeddedNodeValue("openRelay");
			// Only the exact lowercase text true enables relaying; TRUE or yes both give false.
			currentConfig.setOpenRelay(tempStr.equals("true") ? true : false);
						
			// Handled Domains
			Node handledDomainsListNode = goDeepAndGetElementNode("handledDomains", 5);
			if( handledDomainsListNode != null ) {
				NodeList nList = handledDomainsListNode.getChildNodes();
				// getChildNodes also returns the whitespace text between elements, hence the
				// ELEMENT_NODE filter; empty domain text is skipped.
				for(int i = 0 ; i < nList.getLength() ; i++){
					Node nNode = nList.item(i);
					if( nNode.getNodeType() == Node.ELEMENT_NODE ){
						tempStr = getEmbeddedNodeValue(nNode); 
						if( tempStr != null && tempStr.length() > 0 ) {
							StringBuffer sb = new StringBuffer();
							// sb starts empty, so addDomain receives only what getAttributeValue
							// appends for forwardTo; saveConfig writes an empty attribute for
							// domains with no forward target.
							getAttributeValue(nNode, "forwardTo", sb);
							currentConfig.addDomain(tempStr, sb.toString());
						}
					}
				}
			}


			// Relay Hosts
			Node relayHostsListNode = goDeepAndGetElementNode("relayHosts", 5);
			if( relayHostsListNode != null ) {
				NodeList nList2 = relayHostsListNode.getChildNodes();
				for(int i = 0 ; i < nList2.getLength() ; i++){
					Node nNode2 = nList2.item(i);
					if( nNode2.getNodeType() == Node.ELEMENT_NODE ){
						// Unlike domains, each relay host element's text is passed on without an
						// empty check.
						currentConfig.addRelayHost(getEmbeddedNodeValue(nNode2));
					}
				}
			}		

		} catch (Exception e) {
			// Any exception is logged as an error and gives false. Settings applied before the
			// failure stay in currentConfig.
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
			return false;
		}
		
		return true;
	}


	public boolean saveConfig( StagingServerConfig currentConfig) {

		LoggingFW.log(Level.DEBUG_INT, this, "About to a profile. File name is " + configFilePath);

		// Elements are written in the order readConfig reads them, each preceded by an
		// extraPadding(1) node at root level and by extraPadding(2) inside the lists.
		Element linedElement, rootElement, xnode;

		// Creates a new, empty DOM document.
		Document doc = document = createNewDocument();

		// rootElement, the first element in the doc (file)
		rootElement = doc.createElement("StagingServerConfiguration");
		doc.appendChild(rootElement);

		// bindIP Element
		linedElement = doc.createElement("bindIP");
		linedElement.appendChild(doc.createTextNode(currentConfig.getBindIp()));
		rootElement.appendChild(extraPadding(1));
		rootElement.appendChild(linedElement);

		// smtpPort
		linedElement = doc.createElement("smtpPort");
		// Ints become decimal text by concatenation, so a port of -1 is saved literally as the
		// text -1.
		linedElement.appendChild(doc.createTextNode(currentConfig.getSmtpPort() + ""));
		rootElement.appendChild(extraPadding(1));
		rootElement.appendChild(linedElement);
		
		// smtpPort2
		linedElement = doc.createElement("smtpPort2");
		linedElement.appendChild(doc.createTextNode(currentConfig.getSmtpPort2() + ""));
		rootElement.appendChild(extraPadding(1));
		rootElement.appendChild(linedElement);
		
		// smtpSSLPort
		linedElement = doc.createElement("smtpPortSSL");
		linedElement.appendChild(doc.createTextNode(currentConfig.getSmtpPortSSL() + ""));
		rootElement.appendChild(extraPadding(1));
		rootElement.appendChild(linedElement);

		// OpenRelay Element
		linedElement = doc.createElement("openRelay");
		// Boolean concatenation yields true or false, which readConfig's exact comparison with
		// true accepts.
		linedElement.appendChild(doc.createTextNode(currentConfig.isOpenRelay() + ""));
		rootElement.appendChild(extraPadding(1));
		rootElement.appendChild(linedElement);

		// Handled Domains List
		Node domainListXNode = doc.createElement("handledDomains");
		List domainList = currentConfig.getHandledDomains();
		// Domains are saved in list order; an empty list yields an empty handledDomains element.
		for( int i = 0 ; i < domainList.size() ; i++ ) {
			xnode = doc.createElement("handledDomain");	
			xnode.appendChild(doc.createTextNode(((LocalDomain)domainList.get(i)).getLocalHostName()));
			// A null forwardTo is written as an empty attribute, so the attribute is present on
			// every domain.
			xnode.setAttribute("forwardTo", ((LocalDomain)domainList.get(i)).getForwardTo() == null ? "" : ((LocalDomain)domainList.get(i)).getForwardTo());
			domainListXNode.appendChild(extraPadding(2));
			domainListXNode.appendChild(xnode);
			if( i == domainList.size() - 1 ) {
				domainListXNode.appendChild(extraPadding(i == domainList.size() - 1 ? 1 : 2));
			}
		}		
		rootElement.appendChild(extraPadding(1));
		rootElement.appendChild(domainListXNode);

		// Relay Hosts List
		Node relayHostsListXNode = doc.createElement("relayHosts");
		List relayHostsList = currentConfig.getRelayHost();
		for( int i = 0 ; i < relayHostsList.size() ; i++ ) {
			xnode = doc.createElement("relayHost");	
			xnode.appendChild(doc.createTextNode((String)relayHostsList.get(i)));
			relayHostsListXNode.appendChild(extraPadding(2));
			relayHostsListXNode.appendChild(xnode);
			// Each relay host is followed by extraPadding(2), or by extraPadding(1) for the last
			// one.
			relayHostsListXNode.appendChild(extraPadding(i == relayHostsList.size() - 1 ? 1 : 2));
		}		
		rootElement.appendChild(extraPadding(1));
		rootElement.appendChild(relayHostsListXNode);
		rootElement.appendChild(extraPadding(0));

		// The outcome of saveDocument is not consulted; the method returns true once it has been
		// called.
		saveDocument(configFilePath);
		
		return true;
	}	
}
