package com.velronia.xeams.bean;

/**
 * Read-only contract giving the forward target, message type and recipient text.
 */
public interface ForwarderHolderBean {

	// To whom to forward the message?
	public String getForwardTo();
	
	// Get message type to be forwarded.
	public int getMsgType();
	
	public String getRecipientString();
}
