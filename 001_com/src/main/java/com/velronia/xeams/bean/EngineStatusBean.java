/*
 * Reads the current and maximum SMTP connection counts from the engine's shared instance on every
 * call.
 */
package com.velronia.xeams.bean;

import engine.SmtpEngine;

public class EngineStatusBean {
	
	public static int getActiveSmtpConnCount()
	{
		return SmtpEngine.getInstance().getActiveConnectionCount();
	}
	
	public static int getMaxSmtpConnCount() {
		return SmtpEngine.getInstance().getMaxConnectionCount();
	}

}
