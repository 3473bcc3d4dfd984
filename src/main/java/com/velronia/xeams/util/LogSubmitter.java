/*
 * Sends a support message holding diagnostics and, if asked, the zipped logs. The full submitLog
 * zips the logs into allLogs.zip_ under the config path. It appends memory figures, server uptime
 * and every system property to the caller's buffer. It then mails the buffer through VelroniaMail
 * with the zip attached and deletes the zip. The short overload uses a subject and sender built
 * from the product name, fixed addresses, and always attaches logs.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Zipper;
import com.velronia.xeams.rulesengine.reports.ReportCollectorManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

public class LogSubmitter 
{	
	/**
	 * Writes into the caller's StringBuffer, so the buffer passed to submitLog stays changed even
	 * if the send fails afterwards.
	 */
	private static void appendDiagnostics(StringBuffer sb)
	{
		sb.append("-------------- Diagnostic data start here --------------").append(TGlob.LINE_SEP).append(TGlob.LINE_SEP);
		sb.append(TGlob.LINE_SEP).append("---------------------------------------------------------------")
		  .append(TGlob.LINE_SEP).append("Memory Usage").append(TGlob.LINE_SEP).append("---------------------------------------------------------------");
		sb.append(TGlob.LINE_SEP).append("Memory Used: ").append((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024000L).append(" MB").append(TGlob.LINE_SEP);
		sb.append("Allocated Memory: ").append((Runtime.getRuntime().totalMemory() /1024000L)).append(" MB").append(TGlob.LINE_SEP);
		// Uptime is measured from the start time kept by ReportCollectorManager.
		sb.append("Server Running For: ").append(TGlob.formatTimeWithUnits(System.currentTimeMillis() - ReportCollectorManager.getInstance().getServerStartTime())).append(TGlob.LINE_SEP).append(TGlob.LINE_SEP);
		
		sb.append("---------------------------------------------------------------").append(TGlob.LINE_SEP).append("Environment settings").append(TGlob.LINE_SEP).append(TGlob.LINE_SEP)
		  .append("---------------------------------------------------------------").append(TGlob.LINE_SEP);
		String key;
		for(Enumeration en = System.getProperties().propertyNames(); en.hasMoreElements();)
		{
			key = (String)en.nextElement();
			sb.append(key).append(" = ").append(System.getProperty(key)).append(TGlob.LINE_SEP);
		}
	}
	public boolean submitLog(StringBuffer diagnostics) throws VelroniaException
	{
		String productName = SMFrontResourceHandler.getProductName();
		return submitLog(diagnostics, productName + " Log Files", productName + " log sender", "autoresponder@sender.example", "support@vendor.example", true);
	}
	public boolean submitLog(StringBuffer diagnostics, String subject, String fromName, String fromEmail, String toEmail, boolean attachLogs) throws VelroniaException
	{
		try
		{
			ArrayList files = null;
			File zipFile = null;
			if(attachLogs)
			{
				Zipper zip = new Zipper(AppConfig.getConfigPath() + "allLogs.zip_", true);
				zip.add("logs", new LogsZipSource(this));
				zip.save();
				zipFile = new File(AppConfig.getConfigPath() + "allLogs.zip_");
				// Checked after save so that a failed compression stops the send instead of
				// mailing without logs.
				if(! zipFile.exists())
					throw new VelroniaException("Could not create a compressed log file. No email will be sent");

				files = new ArrayList(2);
				files.add(zipFile);
			}
			// Diagnostics are appended only after zipping, so a zip failure leaves the caller's
			// buffer untouched.
			appendDiagnostics(diagnostics);
			// The vendor's mail server; the system property support.smtp.host (host[:port]) names another
			VelroniaMail sm = new VelroniaMail(System.getProperty("support.smtp.host", "mail.vendor.example"), "", "", false);
			sm.setActualName(fromName);
			sm.setEmail(fromEmail);
			sm.sendMessage(toEmail, "", "", subject, diagnostics.toString(), false, files);
			
			// Deletion runs only after sendMessage returns; when attachLogs is false, zipFile
			// stays null and this is skipped.
			if(zipFile != null && zipFile.exists())
				zipFile.delete();
			return true;
			
		} catch (IOException ex) {
			// Both checked failures are wrapped as VelroniaException with the cause kept, so
			// callers handle a single type.
			throw new VelroniaException(ex.getMessage(), ex);
		} catch (InvalidInputException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
}
