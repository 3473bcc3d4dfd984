package com.velronia.xeams.bean;

/**
 * This interface defines the stages of an incoming SMTP connection
 */
public interface IDStatus {

	/**
	 * Stage codes run 0 to 7; renumbering changes the meaning of any stored value.
	 */
	int 
		SOCKETCONN			= 0,
		HELLO 				= 1,
		MAIL_FROM			= 2,
		RCPT_TO				= 3,
		DATA				= 4,
		TIMEOUT				= 5,
		ERROR				= 6,
		AUTH				= 7;
	
}
