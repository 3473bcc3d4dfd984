package com.velronia.commons.util;

import java.util.Date;
import java.util.GregorianCalendar;

public class SNumGen {

	/** This is the time in milliseconds after which you want the validation to be invalid */
	public static long mted = 0; 


	public static void main(String[] args) {

		SNumGen cnv = new SNumGen();
		
		String s = cnv.createNumber("ONEKEY", "Alex", 1, null, 1, "XXPR");
		String st = cnv.createTemporaryNumber("ONEKEY", 1, new Date(System.currentTimeMillis()+ 30*24*60*60*1000L), 1, "XXPR");
		String stexp = cnv.createTemporaryNumber("ONEKEY", 1, new Date(System.currentTimeMillis()- 30*24*60*60*1000L), 1, "XXPR");
		System.out.println("Real Number: " + s);
		System.out.println("Temp Number: " + st);
		if(cnv.isValid(s, "ONEKEY", "Alex", 4)){
			System.out.println("Real key is valid");
		} else {
			System.out.println("Real key is NOT valid");
		}
		
		if(cnv.isValid(st, "ONEKEY", "Garbage", 4)){
			System.out.println("TEMP key is valid. It expires on " + cnv.getExpirationDate(st));
		} else {
			System.out.println("TEMP key is NOT valid");
		}
		if(!cnv.isValid(stexp, "ONEKEY", "What", 4)){
			System.out.println("Sure, it is expired.");
		}
		
	}

	
	/**
	 * Returns the number with dashes in it
	 * @param productCode Name of the product
	 * @param user Usually the registered user's name
	 * @param serialNumber Serial number (> 0)
	 * @param expirationDate null means no expiration. Days are counted from 1/1/2010.
	 * @param version Version or support type stored in the number
	 * @param development Developer code that implemented the feature. Should be 4 chars long.
	 */
	public String createNumber(String productCode, String user, int serialNumber, Date expirationDate, int version, String development){

		StringBuffer sb1 = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();
		StringBuffer sb3 = new StringBuffer();
		appendHashes(productCode, user, serialNumber, version, development, sb1, sb2, sb3);
		
		String exp = "000000";
		
		if(expirationDate==null){
			exp = "000000";
		} else {
			GregorianCalendar gc = getBaseCalendar();
			exp = TGlob.padStringR("" + TGlob.daysDifference(gc.getTime(), expirationDate), 6, '0');
			
		}
		
		return (sb1.toString() + "-" + development + TGlob.padStringR(version + "", 2, '0') + "-" + sb2.toString() + "-" + exp + "-" + sb3.toString() + "-" + "XY" + TGlob.padStringR(serialNumber + "", 4, '0')).toUpperCase();
	}

	private static void appendHashes(String productCode, String user, int serialNumber, int version, String development, StringBuffer sb1, StringBuffer sb2, StringBuffer sb3) {
		String txt = productCode + user + TGlob.padStringR(serialNumber + "", 3, '0') + version + development;
		String txtRev = TGlob.stringReverse(productCode + user + TGlob.padStringR(serialNumber + "", 3, '0') + version + development);
		String txtWds = version + "WINDOWS"+serialNumber+TGlob.stringReverse(user) + productCode + development ;

		String hcode = TGlob.createHashCode(txt, productCode);
		String hcodeRev = TGlob.createHashCode(txtRev, productCode);
		String hcodeWds = TGlob.createHashCode(txtWds, productCode);

		sb1.append(hcode);
		sb2.append(hcodeRev);
		sb3.append(hcodeWds);
	}

	/**
	 * Creates the temporary serial number
	 * @param productCode Name of the product
	 * @param serialNumber Serial number (> 0)
	 * @param expirationDate Usually today + number of days from today.
	 * @param version Version or support type stored in the number
	 * @param development Some combination of valid characters
	 */
	public String createTemporaryNumber(String productCode, int serialNumber, Date expirationDate, int version, String development){
		//In case of a temporary number, the expiration date string is used as the user
		return createNumber(productCode, TGlob.calculateDateString(expirationDate), serialNumber, expirationDate, version, development);
	}

	private static GregorianCalendar getBaseCalendar() {
		return new GregorianCalendar(2010, 0, 1);
	}

	private int getSerialValue(String number){
		if(number==null){
			return 0;
		}
		TokenHolder th = parseTokens(number);
		if(th==null){
			return 0;
		}
		if(th.getTokenAt(5).length()<6){
			return 0;
		}
		try {
			return Integer.parseInt(th.getTokenAt(5).substring(2, 6));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * null if there is invalid number
	 * @param number
	 */
	public Date getExpirationDate(String number){
		if(number==null){
			return null;
		}
		TokenHolder th = parseTokens(number);
		if(th==null){
			return null;
		}
		try {
			int days = Integer.parseInt(th.getTokenAt(3));
			if(days==0){
				return getNoExpirationDate();
			}
			GregorianCalendar gc = getBaseCalendar();
			gc.add(GregorianCalendar.DATE, days);
			return gc.getTime();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the date in 2222 (means gets the no expiration date)
	 */
	public Date getNoExpirationDate() {
		return new GregorianCalendar(2222, 1, 1).getTime();
	}

	private static TokenHolder parseTokens(String number) {
		TokenHolder th = new TokenHolder(number, "-");
		if(th.getTokenCount()!=6){
			return null;
		}
		return th;
	}

	/**
	 * Returns the version specified in the license
	 * @param number
	 * @param developerCodeLength Length of development codes (the development code passed to createNumber())
	 * @return -1 if the license is invalid
	 */
	public int getSupportType(String number, int developerCodeLength){
		TokenHolder th = parseTokens(number);
		if(th==null){
			return -1;
		}
		String s = th.getTokenAt(1);
		if(s.length()<developerCodeLength+2){
			return -1;
		}
		try {
			return Integer.parseInt(s.substring(developerCodeLength, developerCodeLength+2));
		} catch (Exception e) {
			return -1;
		}
	}


	/**
	 * Validates the serial number.
	 * @param key Key as given by the user
	 * @param productCode Name of the product
	 * @param user Usually the registered user's name.
	 * @param developerCodeLength Length of development code (the development code passed to createNumber())
	 * @return true if it is ok.
	 */
	public boolean isValid(String key, String productCode, String user, int developerCodeLength){
		TokenHolder th = parseTokens(key);
		if(th==null){
			return false;
		}
		try {
			int days = Integer.parseInt(th.getTokenAt(3));
			//Do the validation on expiration
			Date dt = getExpirationDate(key);
			if(days>0){
				if(dt.getTime()<System.currentTimeMillis()){
					return false;
				}
				//other safe-guards
				if(mted>0 && mted < System.currentTimeMillis()){
					return false;
				}
				//If this a temporary key, then we need to change the user parameter value
				user = TGlob.calculateDateString(dt);
			}
		} catch (Exception e) {
			return false;
		}
		
		StringBuffer sb1 = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();
		StringBuffer sb3 = new StringBuffer();		
		int serialNo = getSerialValue(key);
		Date dtnm = getExpirationDate(key);
		int supportType = getSupportType(key, developerCodeLength);
		appendHashes(productCode, user, serialNo, supportType, getDevelopmentCode(key, developerCodeLength), sb1, sb2, sb3);
		
		if(th.getTokenAt(0, "View").equalsIgnoreCase(sb1.toString()) && th.getTokenAt(2, "Print").equalsIgnoreCase(sb2.toString()) && th.getTokenAt(4, "Remove").equalsIgnoreCase(sb3.toString()) ){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param key
	 * @param developerCodeLength
	 * @return null if the key is invalid
	 */
	private String getDevelopmentCode(String key, int developerCodeLength){
		if(key==null){
			return null;
		}
		TokenHolder th = parseTokens(key);
		if(th==null){
			return null;
		}
		String s = th.getTokenAt(1);
		if(s.length()<developerCodeLength+2){
			return null;
		}
		return s.substring(0, developerCodeLength);
	}	

}
