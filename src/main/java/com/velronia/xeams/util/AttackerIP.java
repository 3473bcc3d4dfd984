package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.Set;

public class AttackerIP {
	
	private static AttackerIP instance  = null;
	/**
	 * Filled once by the constructor through readIP. getInstance creates the single instance
	 * lazily.
	 */
	private Set attackerIps = new HashSet();
	
	
	private AttackerIP() {
		readIP();
		LoggingFW.log(Level.INFO_INT, this, "Total attacker IP address: "+ attackerIps.size() );
	}
	
	public static AttackerIP getInstance() {
		if (instance == null) {
			instance = new AttackerIP();
		}
		return instance;
	}
	
	/**
	 * Returns true if the IP address is an attacker. False otherwise
	 * @param ip
	 * @return true or false
	 */
	public boolean isAttacker(String ip) {
		// Exact string comparison against trimmed file lines; the argument itself is not trimmed.
		boolean attacker = attackerIps.contains(ip);
		if (attacker) {
			LoggingFW.log(Level.DEBUG_INT, "IPAttacker", ip);
		}
		return attacker;
	}
	
	/**
	 * Returns total number of fraud IP address in list or -1 if file not found.
	 * @return -1 if file cannot be found or 0 if file was found but nothing was read or any such number.
	 */
	public int readIP() {
		// The set is replaced before the file check, so a missing file leaves it empty and returns
		// -1.
		attackerIps = new HashSet();
		File f = new File(AppConfig.getConfigPath() + "AttackerIP.txt");
		if ( !f.exists() ){
			return -1;
		}
		
		FileReader fr;
		LineNumberReader lnr;
		String line;
		
		try {
			fr = new FileReader(f);
			lnr= new LineNumberReader(fr);
			while((line = lnr.readLine()) != null){
				if (line.trim().startsWith("#") || line.trim().length() == 0){
					continue;
				}
				attackerIps.add(line.trim());
			}
			fr.close();
			
		} catch (IOException e) {
			// Addresses read before the error are kept.
			LoggingFW.log( Level.ERROR_INT, this, "Unable to read AttackerIP.txt. "+e.getMessage() );
		}
		
		return attackerIps.size();
	}
}
