package com.velronia.xeams.connector;

/**
 * A message received by ConnectorClientOld. The old protocol carries no profile id, so the
 * default profile 1 is used; the constructor stores nothing from its argument.
 */
final class ClientMessage {

	int profileId = 1;
	String text;
	private boolean isRecieved;

	ClientMessage(ConnectorClientOld client) {
	}

	void setIsRecieved(boolean isRecieved) {
		this.isRecieved = isRecieved;
	}
}
