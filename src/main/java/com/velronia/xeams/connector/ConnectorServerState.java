/*
 * Holds a package-visible numeric state and text label for a connector server handler.
 */
package com.velronia.xeams.connector;

final class ConnectorServerState{

	int state;
	String label;
	
	ConnectorServerState(ConnectorServerHandler handler){
	}
}
