/*
 * Saves a MailSettings object as an XML file whose path is the config path, "PMP_", the profile
 * name and ".xml", and reads it back. saveProfile builds a new document with one element per
 * setting under a single root, and readProfile copies the same elements back, so both must keep
 * the same element-to-setting pairing.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.xml.XmlConfigAdapter;
import com.velronia.xeams.popxeams.panel.MailSettings;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Reads and writes POP/IMAP profile settings
 */
public class PopProfileAdapter extends XmlConfigAdapter {
	
	/**
	 * Static final, so it is computed once when the class loads, and a config path changed
	 * afterwards is not picked up.
	 */
	private final static String profilePrefix = AppConfig.getConfigPath() + "PMP_";

	/**
	 * Constructor
	 *
	 */
	public PopProfileAdapter(){
	
	}

	/**
	 * Read the profile
	 * 
	 * @param ms
	 * @param profileName
	 * @return true if successful; false otherwise
	 */
	public boolean readProfile( MailSettings ms, String profileName ){
		
		String fileName = profilePrefix + profileName + ".xml";
		// A missing file returns false before any parsing, leaving ms untouched.
		if ( new File( fileName ).exists() == false ){
			return false;
		}
		
		if ( readConfigFile( fileName ) == false ){
			return false;
		}
		
		// Set the values
		ms.setServer( getEmbeddedNodeValue( "email" ));
		// Each setting is read from the element saveProfile wrote it to, for example the port from
		// "fullName" and the server from "email", so changing the pairing on only one side would
		// swap values.
		ms.setPort( getEmbeddedNodeValue( "fullName" ));
		ms.setUsername( getEmbeddedNodeValue( "host" ));
		ms.setPassword( getEmbeddedNodeValue( "profileName" ));
		ms.setFromAddress( getEmbeddedNodeValue( "protocol" ));
		ms.setToAddress( getEmbeddedNodeValue( "password" ));
		ms.setSubject( getEmbeddedNodeValue( "uid" ));

		return true;
	}

	/**
	 * Save the profile
	 * 
	 * @param ms
	 * @param profileName
	 */
	public void saveProfile( MailSettings ms, String profileName ) {

		// Replaces any document read earlier, so after saving, this adapter holds the new profile
		// in memory.
		document = createNewDocument();
		
		Element rootElement = document.createElement( "XeamsPopImapProfile" );
		document.appendChild( rootElement );
		
		Element email = document.createElement( "email" );
		// Concatenating with "" turns a null setting into the text "null"; the last three values
		// get no such conversion.
		email.appendChild( document.createTextNode( ms.getServer() + "" ));
		rootElement.appendChild( extraPadding( 1 ));
		rootElement.appendChild( email );
		
		Element fullName = document.createElement( "fullName" );
		fullName.appendChild( document.createTextNode( ms.getPort() + "" ));
		rootElement.appendChild( extraPadding( 1 ));
		rootElement.appendChild( fullName );
		
		Element host = document.createElement( "host" );
		host.appendChild( document.createTextNode( ms.getUsername() + "" ));
		rootElement.appendChild( extraPadding( 1 ));
		rootElement.appendChild( host );
		
		Element profileName2 = document.createElement( "profileName" );
		profileName2.appendChild( document.createTextNode( ms.getPassword() + "" ));
		rootElement.appendChild( extraPadding( 1 ));
		rootElement.appendChild( profileName2 );
		
		Element protocol = document.createElement("protocol");
		protocol.appendChild( document.createTextNode( ms.getFromAddress() ));
		rootElement.appendChild( extraPadding( 1 ));
		rootElement.appendChild( protocol );
		
		Element password = document.createElement( "password" );
		password.appendChild( document.createTextNode( ms.getToAddress() ));
		rootElement.appendChild( extraPadding( 1 ));
		rootElement.appendChild( password );
		
		Element uid = document.createElement("uid");
		uid.appendChild( document.createTextNode( ms.getSubject() ));
		rootElement.appendChild( extraPadding( 1 ));
		rootElement.appendChild( uid );
		
		rootElement.appendChild( extraPadding( 0 ));

		String fileName = profilePrefix + profileName + ".xml"; 
		// Uses the same path rule as readProfile, so a saved profile is found again under the same
		// name.
		saveDocument( fileName );
	
	}
	
	
	
	
}
