/*
 * Loads and stores one profile's alert rules as an XML file named from the config path and an
 * index. For example, index 4 gives Alerts_4.xml under the config directory. readConfig turns each
 * element child of policyAlerts into an AlertHolder and appends it to the ProfileAlert's live
 * list. saveConfig rebuilds the whole document from that list and writes it over the file. Both
 * methods work through the inherited document field, so calls on one instance share that state.
 */
package com.velronia.xeams.alerts;

import com.velronia.commons.util.xml.XmlConfigAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlertAdapter extends XmlConfigAdapter {

	/**
	 * This is computed once when the class loads, so a config path changed later at runtime is not
	 * picked up here.
	 */
	public static final String ALERT_FILE_NAME = AppConfig.getConfigPath() + "Alerts_";
	/**
	 * This index selects the file, and ProfileAlert passes its profile id here.
	 */
	private int alertIndex = 0;

	public AlertAdapter( int alertIndex ) {
		this.alertIndex = alertIndex;
	}

	private String buildFileName() {		
		return ALERT_FILE_NAME + alertIndex + ".xml";
	}

	/**
	 * Read alert config from a configuration file
	 */
	public boolean readConfig( ProfileAlert pAlert ) {

		// Check if file exists or not
		File file = new File(buildFileName());
		// A missing file returns false and leaves the passed list untouched, so a new profile
		// simply has no rules.
		if ( file.exists() == false ) {
			return false;
		}

		// Read file in memory. Data will be kept in 'document'
		if ( !readConfigFile( buildFileName() )) {
			return false;
		}

		// Holders are appended, not replaced, so reading twice into the same ProfileAlert yields
		// each rule twice. Any exception ends parsing, is logged and returns false, and holders
		// added before it stay in the list.
		try {

			// Build alert objects
			Node mainNode;
			// If no policyAlerts element is found, nothing is added and the method still returns
			// true.
			if ( (mainNode = goDeepAndGetElementNode("policyAlerts", 3)) != null ) {
				NodeList nodeList = mainNode.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {	
					Node node = nodeList.item(i);
					// Only element children become rules, so whitespace text nodes such as the
					// padding saveConfig writes are skipped.
					if ( node.getNodeType() == Node.ELEMENT_NODE ) {
						AlertHolder aHolder = new AlertHolder();

						aHolder.setAlertBody( getEmbeddedNodeValue( node, "alertBody" ));
						aHolder.setAlertRecipients( getEmbeddedNodeValue( node, "alertRecipients" ));
						// The third argument, 0, is the default score passed for this property.
						aHolder.setAlertScore( getEmbeddedNodeValueInt( node, "alertScore", 0 ));
						aHolder.setAlertSender( getEmbeddedNodeValue( node, "alertSender" ));
						aHolder.setAlertSubject( getEmbeddedNodeValue( node, "alertSubject" ));
						// Any value other than exactly "false" turns attaching on, so "FALSE" or
						// "no" still attaches the original.
						aHolder.setAttacheOriginal( !getEmbeddedNodeValue( node, "attachOriginal" ).equals("false"));
						aHolder.setAttachmentFilter( getEmbeddedNodeValue( node, "attachmentFilter" ));
						aHolder.setBodyFilter( getEmbeddedNodeValue( node, "bodyFilter" ));
						aHolder.setFriendlyName( getEmbeddedNodeValue( node, "friendlyName" ));
						aHolder.setIpFilter( getEmbeddedNodeValue( node, "ipFilter" ));
						aHolder.setRecipientFiler( getEmbeddedNodeValue( node, "recipientFilter" ));
						aHolder.setSenderFilter( getEmbeddedNodeValue( node, "senderFilter" ));
						aHolder.setSubjectFilter( getEmbeddedNodeValue( node, "subjectFilter" ));

						pAlert.getDataHolders().add(aHolder);

					}
				}
				
			}

		}
		catch ( Exception e ) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage() );
			return false;
		}


		return true;
	}

	/**
	 * Builds a new document from the profile's holders and writes it over the file. It returns
	 * true whatever saveDocument does.
	 */
	public boolean saveConfig( ProfileAlert profile ) {
		LoggingFW.log( Level.DEBUG_INT, this, "About to a profile. File name is " + buildFileName() );

		// This replaces any document left from an earlier read, so nothing from the old file
		// carries over.
		document = createNewDocument();
		
		// Write root node
		Node root = document.createElement( "policyViolationConfiguration" ); 
		document.appendChild( root );

		// Main node
		Node config = document.createElement( "policyAlerts" ); 

		// An empty list still writes an empty policyAlerts element under the root.
		List alerts = profile.getDataHolders();

		for ( int i = 0; i < alerts.size(); i++ ) {

			Node policyAlert = document.createElement( "policyAlert" );

			AlertHolder aHolder = (AlertHolder)alerts.get(i);

			// Properties
			Element element;
			// The body goes into a CDATA section, so markup characters in the template appear
			// unescaped in the file. The other properties use plain text nodes.
			element = document.createElement( "alertBody" ); element.appendChild( document.createCDATASection(aHolder.getAlertBody()));
			// Each property is preceded by a level-1 padding node placed between the elements.
			policyAlert.appendChild( extraPadding(1) ); policyAlert.appendChild( element );

			element = document.createElement( "alertRecipients" ); element.appendChild( document.createTextNode(aHolder.getAlertRecipients()));
			policyAlert.appendChild( extraPadding(1) ); policyAlert.appendChild( element );  
			
			element = document.createElement( "alertScore" ); element.appendChild( document.createTextNode(aHolder.getAlertScore()+""));
			policyAlert.appendChild( extraPadding(1) ); policyAlert.appendChild( element );  

			element = document.createElement( "alertSender" ); element.appendChild( document.createTextNode(aHolder.getAlertSender()));
			policyAlert.appendChild( extraPadding(1) ); policyAlert.appendChild( element ); 

			element = document.createElement( "alertSubject" ); element.appendChild( document.createTextNode(aHolder.getAlertSubject()));
			policyAlert.appendChild( extraPadding(1) ); policyAlert.appendChild( element );  

			element = document.createElement( "attachmentFilter" ); element.appendChild( document.createTextNode(aHolder.getAttachmentFilter()));
			policyAlert.appendChild( extraPadding(1) ); policyAlert.appendChild( element );   

			element = document.createElement( "bodyFilter" ); element.appendChild( document.createTextNode(aHolder.getBodyFilter()));
			policyAlert.appendChild( extraPadding(1) ); policyAlert.appendChild( element );   
	
			element = document.createElement( "friendlyName" ); element.appendChild( document.createTextNode(aHolder.getFriendlyName()));
			policyAlert.appendChild( extraPadding(1) ); policyAlert.appendChild( element );  
			
			element = document.createElement( "ipFilter" ); element.appendChild( document.createTextNode(aHolder.getIpFilter()));
			policyAlert.appendChild( extraPadding(1) ); policyAlert.appendChild( element );   

			element = document.createElement( "recipientFilter" ); element.appendChild( document.createTextNode(aHolder.getRecipientFiler()));
			policyAlert.appendChild( extraPadding(1) ); policyAlert.appendChild( element );   
			
			element = document.createElement( "senderFilter" ); element.appendChild( document.createTextNode(aHolder.getSenderFilter()));
			policyAlert.appendChild( extraPadding(1) ); policyAlert.appendChild( element );   
		
			element = document.createElement( "subjectFilter" ); element.appendChild( document.createTextNode(aHolder.getSubjectFilter()));
			policyAlert.appendChild( extraPadding(1) ); policyAlert.appendChild( element );  

			// This is written as "true" or "false", the form that readConfig's test expects.
			element = document.createElement( "attachOriginal" ); element.appendChild( document.createTextNode( aHolder.isAttacheOriginal() + "" ));
			policyAlert.appendChild( extraPadding(1) ); policyAlert.appendChild( element );   
			

			config.appendChild( extraPadding(2) );
			config.appendChild( policyAlert );
			// Padding after an alert is level 2 except after the last one, which gets level 1.
			// With three alerts, i = 0 and 1 get 2 and i = 2 gets 1.
			config.appendChild( extraPadding(i == (alerts.size()-1) ? 1 : 2 ));			
		}


		root.appendChild( extraPadding(1) );
		root.appendChild( config );		
		root.appendChild( extraPadding(0) ); // Last closing tag starts on a new line

		saveDocument(buildFileName());


		return true;
	}

}
