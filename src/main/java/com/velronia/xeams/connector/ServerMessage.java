package com.velronia.xeams.connector;

/**
 * A message received by ConnectorServerHandler: the profile id from the request header and the
 * email text; the constructor stores nothing from its argument.
 */
final class ServerMessage {

	int profileId;
	String text;

	ServerMessage(ConnectorServerHandler handler) {
	}
}
