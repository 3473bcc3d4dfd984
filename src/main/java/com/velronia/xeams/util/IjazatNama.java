/*
 * Creates and checks license serial numbers and reads the one stored under SerialNumber in the
 * license file. createNumber builds a serial whose trailing hash covers the company name, the
 * hinsa digits, the type and the expiry day count. isValidSerial recomputes that hash, and
 * readFile combines the check with numLeft, reporting days remaining or -10000 on any failure.
 * Every expiry count is in days after startDate.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

// ------------------------------------------
// Serial number layout: type letter, 4-digit expiry day count,
// 10-digit hinsa, followed by the hash code
// ------------------------------------------
public class IjazatNama{

	/**
	 * Reference point from which createNumber, numLeft, getExpStr and getExpLng all measure the
	 * expiry day count.
	 */
	private final GregorianCalendar startDate = new GregorianCalendar(2003,3,1);
	
	/*
	 * Returns TRUE if the serialNo is symantically correct, including the length, prefix, encrypted
	 * number and the serial number.
	 */
	private static boolean isValidSerial(String serialNo, String cmpyName){
		// Length is checked before the substrings, so a short serial returns false instead of
		// throwing; characters 5 to 14 are the ten hinsa digits.
		if (serialNo == null || serialNo.length() < 15) return false;		
		String pType    = serialNo.substring(0,1);
		String slstStr	= serialNo.substring(1, 5);
		String expStr   = serialNo.substring(5,15);
		
		if (serialNo == null || cmpyName == null || serialNo.trim().length() == 0 || cmpyName.trim().length() == 0) return false;
        // The accepted type letters depend on AppConfig.CURRENT_PROG; for values other than 1 and
        // 2, any letter passes this step.
        if (AppConfig.CURRENT_PROG == 2 && (!pType.equals("P") && !pType.equals("Q"))) return false;
        if (AppConfig.CURRENT_PROG == 1 && (!pType.equals("S") && !pType.equals("F") && !pType.equals("W") && !pType.equals("X") && !pType.equals("I") && !pType.equals("J"))) return false;
        String encodedStr;
        int slst = 0;
        try{
            slst = Integer.parseInt(slstStr);
            // The hash input uses the parsed day count, so leading zeros are dropped, matching
            // createNumber, which appends the unpadded number: "0365" is hashed as "365".
            encodedStr = TGlob.createHashCode(cmpyName, expStr +pType + "21" + slst );
        }catch(NumberFormatException ex){
            return false;
        }
		return serialNo.endsWith( encodedStr );
	}

    public String createNumber(String pType, String cmpyName, int hinsa){
        return createNumber(pType, cmpyName, hinsa, -1);
    }
	public String createNumber(String pType, String cmpyName, int hinsa, int grace){
	    
	    // Serials are produced only when AppConfig.CURRENT_PROG is 5; otherwise an empty string is
	    // returned.
	    if (AppConfig.CURRENT_PROG != 5) return "";
	    
		long slst=0;
		GregorianCalendar today  = new GregorianCalendar();
		long numDays = (today.getTimeInMillis() - startDate.getTimeInMillis() ) / 86400000L;
		
		if (grace == -1){
            // Example: with 7000 days elapsed, type "S" gets day count 7365 and type "F" gets
            // 7030; an unrecognized letter is logged and a string of X characters is returned.
            if (pType.equals("S") || pType.equals("P") || pType.equals("W") || pType.equals("I")) {
                slst = numDays + 365;
            } else if (pType.equals("F") || pType.equals("X")){
                slst = numDays + 30;
            } else if (pType.equals("Q") || pType.equals("J")){
                slst = numDays + 30;
            } else {
                LoggingFW.log(30000, this,"Invalid type for createNumber");
                return "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";
            }			
		}else{
			slst = numDays + grace;
		}
		
		String hinsaStr = TGlob.padStringR(String.valueOf(hinsa), 10, '0');
		// Example: type "S", hinsa 12345 and day count 7365 give "S", then "7365", then the hinsa
		// padded with '0' to ten characters, then the hash of the company name over hinsaStr +
		// "S21" + "7365".
		return  pType + TGlob.padStringR(String.valueOf(slst), 4, '0') + hinsaStr + TGlob.createHashCode(cmpyName, hinsaStr +pType + "21" + slst );
	}

    public String getExpStr(String slno){
        if (slno == null) return "ERROR";
        try{
            // Characters 1 to 4 hold the expiry day count; any parse or substring error, such as a
            // serial under five characters, gives "ERROR".
            String slstStr	= slno.substring(1, 5);
            int expDays = Integer.parseInt(slstStr);
            GregorianCalendar date = new GregorianCalendar();
            date.setTimeInMillis(startDate.getTimeInMillis());
            date.add(Calendar.DATE, expDays);
            return TGlob.formatDateOnly(date.getTimeInMillis());
        }catch (NumberFormatException ne){
            return "ERROR";
        }catch (Exception ne){
            return "ERROR";
        }
    }
    
    public long getExpLng(String slno){
        if (slno == null) return 0;
        try{
            // Uses the same day-count arithmetic as getExpStr but returns epoch milliseconds, or 0
            // on null or any error.
            String slstStr	= slno.substring(1, 5);
            int expDays = Integer.parseInt(slstStr);
            GregorianCalendar date = new GregorianCalendar();
            date.setTimeInMillis(startDate.getTimeInMillis());
            date.add(Calendar.DATE, expDays);
            return date.getTimeInMillis();
        }catch (NumberFormatException ne){
            return 0;
        }catch (Exception ne){
            return 0;
        }
    }    
    
    
    /*
     * Fetches the hinsa by doing the following:<br>
     * First, check the serial number stored in the configuration. If it is a string of 23 characters, then return it.<br>
     * Otherwise, get the hinsa by making a GET request to the "Hinsa Service" and store it.
     * If any error, return "ERROR".
     */
    public String getNewHinsa(){
    	String session=AppConfig.getInstance().getSerialNumber();
    	if (session != null && session.length() == 23) return session; 
    	String urlStr = SMFrontResourceHandler.getResourceURL() + "app?operation=xeams.controller&st=gennum";
		String hainsa = XeamsHttpAgent.fetchUrlThroughProxy(urlStr);		
    	if (hainsa != null && hainsa.trim().length() == 23) {
    		// The trimmed value is stored and the configuration saved, so later calls take the
    		// early return above.
    		AppConfig.getInstance().setSerialNumber(hainsa.trim());
    		AppConfig.getInstance().saveConfig();
    		return hainsa;    		
    	} else{
	    	LoggingFW.log(30000, this, "Serial number for this installation is not 23 characters long. " + hainsa);
	    	return "ERROR";
    	}
    }

    public String getPType(){
	
		Properties p = new Properties();
		InputStream in = null;
		// Returns "E" when the license file is missing, lacks SerialNumber or cannot be read;
		// otherwise it returns the serial's first character.
		String pType="E";
		try{
			in = new FileInputStream(Registrar.getLicFile());
			p.load(in);
			in.close();
			String serialNo = p.getProperty("SerialNumber");					
			if (serialNo == null) return "E";
			pType    = serialNo.substring(0,1);									
			return pType;
		}catch (FileNotFoundException e){		
			return "E";
		}catch (IOException e) {
			return "E";
		}
		
		
    }
    
    public static boolean isValid(){
        
    	Properties p = new Properties();
		InputStream in = null;
		try{
			in = new FileInputStream(Registrar.getLicFile());
			p.load(in);
			in.close();
			String serialNo = p.getProperty("SerialNumber");					
			// Only the first letter is tested: serials starting with I, S or W return true, and
			// anything else, including an absent serial, returns false.
			if (serialNo != null && (serialNo.startsWith("I") || serialNo.startsWith("S") || serialNo.startsWith("W"))) {
				// All good
			}else{
				return false;
			}
		}catch (FileNotFoundException e){		
			return false;
		}catch (IOException e) {
			return false;
		}
		return true;		
    }
    
	/**
	 * Returns the number of days left before the serial number expires.
	 */
	public int numLeft(String serialNo){

		String slstStr	= serialNo.substring(1, 5);
		int slst;

        try{
            slst = Integer.parseInt(slstStr);
        }catch (NumberFormatException ne){
            LoggingFW.log(30000, this, ne.getMessage() );
            return -10000;
        }

        GregorianCalendar today  = new GregorianCalendar();
		long numDays = (today.getTimeInMillis() - startDate.getTimeInMillis() ) / 86400000L;
		// Example: day count 7365 with 7300 days elapsed leaves 65, and the result turns negative
		// once the expiry day has passed.
		long newslst = slst - numDays;
		
		return (int) newslst;
    }

	public int readFile(){
		
		Properties p = new Properties();
		InputStream in = null;
		try{
			in = new FileInputStream(Registrar.getLicFile());
			p.load(in);
			in.close();
			String serialNo = p.getProperty("SerialNumber");
			
			// isValidSerial runs first and requires at least 15 characters, so numLeft's substring
			// cannot fail here.
			if (!isValidSerial(serialNo, p.getProperty("CompanyName"))){
				return -10000;
			}else{			
				return numLeft(serialNo);
			}
		}catch (FileNotFoundException e){		
			return -10000;
		}catch (IOException e) {
			return -10000;
		}
	}												
}
