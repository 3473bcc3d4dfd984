/*
 * Runs the external program at the configured CPU-monitor path and returns its output with two
 * kinds of banner lines rewritten.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.ProcessSpawner;
import com.velronia.commons.util.TGlob;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

public class CPUMonitor {
	
	public CPUMonitor() {
		super();
	}
	
	public String getCPUStats(){
		// Invoke a separate application
		String monitoringPath = AppConfig.getInstance().getCpuMonitorPath();
		// With no path set, a fixed message is returned instead of running anything.
		if ( monitoringPath == null || monitoringPath.trim().length() == 0 ) {
			return "Unable to retrieve CPU statistics. Monitoring path is not set";
		}
		ProcessSpawner ps = new ProcessSpawner(monitoringPath);
		return sanitizeOutput(ps.run());
	}
	
	/**
	 * Reads the text line by line through a StringReader, so the IOException catch has no real
	 * source.
	 */
	private static String sanitizeOutput(String ss){
		StringBuffer sb = new StringBuffer(ss.length());
		LineNumberReader lnr = new LineNumberReader(new StringReader(ss));
		String line;
		try{
			while((line = lnr.readLine()) != null){
				int index = line.indexOf("Supero Doctor");
				// index > 0 means a match at column 0 is kept as is; replaced lines begin with a
				// space, and every line gets TGlob.LINE_SEP appended.
				if ( index > 0 ) {
					line = ' '+SMFrontResourceHandler.getProductName() +" Appliance - Generation III (20041225)";
				}
				index = line.indexOf("Copyright(c)");
				if ( index > 0 ) {
					line = " Copyright(c) 1999-2005 by Sample Software Co. http://www.vendor.example/";
				}
				sb.append(line).append(TGlob.LINE_SEP);
			}
		}catch(IOException ioe){
			// Will not happen..
		}
		return sb.toString();
	}
}
