/*
 * Holds a package-visible numeric state and text label for a connector client.
 */
package com.velronia.xeams.connector;

final class ConnectorClientState{

	int state;
	String label;
	
	ConnectorClientState(ConnectorClientOld connectorClient){
	}
}
