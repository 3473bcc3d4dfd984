/*
 * Runs a Sender Policy Framework check for one email. It picks the sender from the envelope
 * argument, a header or the From address, and skips bypassed and LAN sources. The check itself
 * goes to a shared SPF engine with this instance's score settings, and the score and message are
 * written into the given EmailCheckResult. The version string is static, so setting it on one
 * instance changes it for all.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.spf.SPFScore;
import com.velronia.xeams.spf.SPFEngine;
import com.velronia.xeams.spf.SPFResult;
import com.velronia.xeams.spf.SPFBypassList;

/**
 * Implements the Sender Policy Framework check. 
 */
public class SPFFilter 
{
	// Shared SPF engine instance
	private static SPFEngine spfEngine = SPFEngine.getInstance();
	private static String spfVersion = "v=spf1";
	private SPFScore spfScore = new SPFScore();
	/**
	 * performSPFCheck does not read this flag; it is exposed only through isEnabled.
	 */
	private boolean enabled = true;				// Is this SPF filter is activated?


	public SPFEngine getSPFEngine()
	{
		return spfEngine;
	}

	public void setSPFVersion(String val)
	{	
		spfVersion = val;
	}

	public String getFilterTypeStr()
	{
		// Keeps the text from the "=" on, so "v=spf1" gives "SPF Filter version =spf1". A version
		// without "=" makes indexOf return -1, and substring then throws.
		return "SPF Filter version " + spfVersion.substring(spfVersion.indexOf("="), spfVersion.length());
	}

	public SPFScore getSPFScore() 
	{
		return spfScore;	
	}

	public boolean isEnabled() 
	{
		return enabled;
	}

	public void setSPFScore(SPFScore score)
	{
		spfScore = score;
	}

	public String getSPFVersion()
	{
		return spfVersion;
	}

	public SPFResult performSPFCheck(String envelopeFrom, String ip, EmailCheckResult emailCheckResult, FormattedEmail email)
	{
		String senderEmailAddr = null;
		if(envelopeFrom == null || envelopeFrom.isEmpty()) 
			envelopeFrom = email.getHeader("X-SM_EnvelopeFrom", " ");
		// A missing header gives null; a space joins repeated headers

		String senderDomain = null;
		try
		{
			senderEmailAddr = envelopeFrom == null ? null : envelopeFrom.trim();
			// Falls back to the From address only when the header is missing. An empty envelope sender,
			// also two empty headers joined by a space, skips the check below.
			if(envelopeFrom == null)
			{
				senderEmailAddr = email.getFromEmail();	
			} 

			// A null return means no check ran, as for the bypass list and LAN addresses below.
			if(senderEmailAddr == null || ip == null || ip.length() == 0 || senderEmailAddr.length() == 0) 
			{				
				return null;
			}
			
			if(SPFBypassList.getInstance().isBypassed(ip))
			{
				if(LoggingFW.isDebugEnabled(this))LoggingFW.log(Level.DEBUG_INT, this, "Bypassing SPF check as " + ip + " is among the bypass list");
				return null;
			}

			if(HostInfo.isIPOnLAN(ip)) 
				return null; 

			senderDomain = email.extractDomain(senderEmailAddr);

			SPFResult result = spfEngine.checkSPF(senderEmailAddr, senderDomain, ip, spfVersion, spfScore);

			emailCheckResult.setFinalScore(result.getScore());
			// A zero score adds no reason text.
			if(result.getScore() != 0) 
				RulesProfile.formatReason(emailCheckResult.getReason(), result.getScore(), result.getMessage());
			
			return result;

			}
		catch (Exception e)
			{
			// Any exception, from domain extraction or the engine, yields this NONE-score result
			// instead of null.
			SPFResult malFormedSPFQueryResult = new SPFResult("Information for SPF Query not Correct", spfScore.getNONEScore(), "none" ); 
			
			LoggingFW.log(Level.ERROR_INT, " SPFFilter " , " : " + e.getMessage());
			
			return malFormedSPFQueryResult;
		}
	}

	public void setEnabled(boolean flag)
	{
		enabled = flag;
	}


}
