package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

/**
*Exception class for JavaMailWrapper.
*/
public class JavaMailWrapperSendException extends VelroniaException {

	private int severityLevel;
	private int smtpReturnCode;
	
	/**
	 * Constructor to initialize details
	 * @param severityLevel Severity level of the send exception for JavaMailWrapper
	 * @param msg Message
	 */
	public JavaMailWrapperSendException(int severityLevel, String msg){
		super(msg);
		this.severityLevel = severityLevel;
		this.smtpReturnCode = 0;
	}

	/**
	 * Constructor to initialize details
	 * @param severityLevel Severity level of the send exception for JavaMailWrapper
	 * @param smtpReturnCode SMTP return code
	 * @param msg Message
	 */
	public JavaMailWrapperSendException(int severityLevel, int smtpReturnCode, String msg){
		super(msg);
		this.severityLevel = severityLevel;
		this.smtpReturnCode = smtpReturnCode;
	}

	/**
	 * Gets the severity level.
	 * @return the severity level.
	 */
	public final int getSeverityLevel(){
		return severityLevel;
	}

	/**
	 * Gets the SMTP return code.
	 * @return the SMTP return code
	 */
	public final int getSmtpReturnCode(){
		return smtpReturnCode;
	}
}
