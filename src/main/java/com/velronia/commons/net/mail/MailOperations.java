package com.velronia.commons.net.mail;

/**
 * Mail reading and sending operations, implemented by JavaMailWrapper.
 */
public interface MailOperations {

	/**
	 * The X-BYPSHEADER value of a message sent by this product is a multiple of this number, so a
	 * receiving server can tell that it needs no spam checking.
	 */
	int BYPASS_HEADER_SEED = 7919;
}
