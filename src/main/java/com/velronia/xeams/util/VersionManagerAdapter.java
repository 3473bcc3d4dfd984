/*
 * Converts a VersionManager's resource table to and from XML. Reading parses a stream and, for
 * each element under the root whose name starts with "resource", stores its five attributes
 * through setEntity, then copies the embedded LatestFeatureList value. Writing builds a new
 * document with one resource element per entity name and prints it. Both methods work on the
 * inherited document field, so each call replaces what the previous one left there.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.xml.XmlAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.InputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VersionManagerAdapter extends XmlAdapter
{
	/**
	 * An entity missing from the table is still written, with "-1" in every attribute, because the
	 * getters return -1 or "-1" for unknown names.
	 */
	private void writeResourceElement( Node n, String entityName, VersionManager vm ) {
		Element e = document.createElement( "resource" );
		e.setAttribute( "entityType", "" + vm.getEntityType( entityName ) );
		e.setAttribute( "buildNumber", "" + vm.getBuildNumber( entityName ) );
		e.setAttribute( "version", vm.getVersion( entityName ) );
		e.setAttribute( "resourceName", vm.getResourceName( entityName ) );
		e.setAttribute( "destination", vm.getDestination( entityName ) );
		n.appendChild( extraPadding( 1 ) );
		n.appendChild( e );
	}

	/**
	 * Reads in XML string describing the VersionManager object
	 */
	public boolean readVersionManagerString(InputStream in, VersionManager vm ) {
		if ( !readConfig( in )) return( false );
		Node n = document.getDocumentElement();
		if ( n == null ) {
			LoggingFW.log( Level.ERROR_INT, this, "XeamsVersionManager node not found in the XML string for Update" );
			return( false );
		}
		NodeList nl = n.getChildNodes();
		for ( int i = 0; i < nl.getLength(); i ++ ) {
			n = nl.item( i );
			if ( n.getNodeType() != Node.ELEMENT_NODE ) continue;
			String nodeName = n.getNodeName();
			if ( nodeName == null ) continue;
			// A prefix match, so any element named like "resourceX" is read as a resource too.
			if ( nodeName.startsWith( "resource" )) {
				Element e = (Element) n;
				NamedNodeMap nnm = e.getAttributes();
				try {
					String rn	= ((Attr) nnm.getNamedItem("resourceName")).getValue();
					String ver	= ((Attr) nnm.getNamedItem("version")).getValue();
					String dest	= ((Attr) nnm.getNamedItem("destination")).getValue();
					int bn = Integer.parseInt(((Attr) nnm.getNamedItem("buildNumber")).getValue());
					int et = Integer.parseInt(((Attr) nnm.getNamedItem("entityType")).getValue());
					// setEntity keys the table by resourceName, so a later element with the same
					// name overwrites an earlier one.
					vm.setEntity( et, bn, ver, rn, dest );
				} catch ( NumberFormatException ne ) {
					LoggingFW.log( Level.WARN_INT, this, "Unable to parse the update XML correctly. " + ne.getMessage());
				}
			}
		}
		vm.setLatestFeatureList( getEmbeddedNodeValue( "LatestFeatureList" ));
		return( true );
	}

	/**
	 * Returns the XML string
	 */
	public String createVersionManagerString( VersionManager vm ) {
		// A fresh document is needed here, or resources would be appended to a previously read
		// tree.
		document = createNewDocument();
		Node rtNode = document.createElement( "XeamsVersionManager" );
		document.appendChild( rtNode );
		writeResourceElement( rtNode, vm.EN_CONTROLPANEL_JAR, vm );
		writeResourceElement( rtNode, vm.EN_PROFILE_99_XML, vm );
		writeResourceElement( rtNode, vm.EN_XEAMS_JAR, vm );
		writeResourceElement( rtNode, vm.EN_POPXEAMS_JAR, vm );
		writeResourceElement( rtNode, vm.EN_SYNAMETRICSCOMMONS_JAR, vm );
		writeResourceElement( rtNode, vm.EN_WEBFRONT_ZIP, vm );
		rtNode.appendChild( extraPadding( 0 ));
		return( printDocument());
	}
}
