package com.velronia.xeams.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Value object for one mail log row. Every setter sets dirty regardless of the value passed, and
 * setClean() is the only way back to clean. Only LCID has an org_ copy, and setLCID leaves it
 * alone.
 */
public class VOMAILLOG implements Serializable {
	
	//Dirty flag to identify if this object needs to be persisted to the database.
	protected boolean dirty = false;

	protected Integer LCID;
	protected Integer org_LCID;
	protected Timestamp DATEADDED;
	protected String SUBJECT;
	protected Integer SCORE;
	protected String SENDERIP;
	/**
	 * DATASIZE and PROCESSINGTIME are Integer, so each is capped at 2147483647 and may be null. No
	 * setter checks their range or sign.
	 */
	protected Integer DATASIZE;
	protected Integer PROFILEID;
	/**
	 * MSGTYPE and LOCALFILENAME are stored exactly as given, with no trimming or validation; an
	 * empty string and null stay distinct.
	 */
	protected String MSGTYPE;
	protected String LOCALFILENAME;
	protected Integer PROCESSINGTIME;


   	/**
   	 * Returns flag whether bean is dirty or not.
     * @return Dirty flag.
   	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	* Returns the LCID property.
	* @return java.lang.Integer
	*/
	public Integer getLCID() {
	  return LCID;
	}

	/**
	* Returns the DATEADDED property.
	* @return java.sql.Timestamp
	*/
	public Timestamp getDATEADDED() {
	  return DATEADDED;
	}

	/**
	* Returns the SUBJECT property.
	* @return java.lang.String
	*/
	public String getSUBJECT() {
	  return SUBJECT;
	}

	/**
	* Returns the SCORE property.
	* @return java.lang.Integer
	*/
	public Integer getSCORE() {
	  return SCORE;
	}

	/**
	* Returns the SENDERIP property.
	* @return java.lang.String
	*/
	public String getSENDERIP() {
	  return SENDERIP;
	}

	/**
	* Returns the DATASIZE property.
	* @return java.lang.Integer
	*/
	public Integer getDATASIZE() {
	  return DATASIZE;
	}

	/**
	* Returns the PROFILEID property.
	* @return java.lang.Integer
	*/
	public Integer getPROFILEID() {
	  return PROFILEID;
	}

	/**
	* Returns the MSGTYPE property.
	* @return java.lang.String
	*/
	public String getMSGTYPE() {
	  return MSGTYPE;
	}

	/**
	* Returns the LOCALFILENAME property.
	* @return java.lang.String
	*/
	public String getLOCALFILENAME() {
	  return LOCALFILENAME;
	}

	/**
	* Returns the PROCESSINGTIME property.
	* @return java.lang.Integer
	*/
	public Integer getPROCESSINGTIME() {
	  return PROCESSINGTIME;
	}

	/**
	* Set the value of the dirty property to false.
	*/
	public void setClean() {
	  dirty = false;
	}

	/**
	* Sets the value of the LCID property.
	* @param aLCID java.lang.Integer value.
	*/
	public void setLCID(Integer aLCID) {
	  LCID = aLCID;
	  dirty = true;
	}

	/**
	* Sets the value of the DATEADDED property.
	* @param aDATEADDED java.sql.Timestamp value.
	*/
	public void setDATEADDED(Timestamp aDATEADDED) {
	  DATEADDED = aDATEADDED;
	  dirty = true;
	}

	/**
	* Sets the value of the SUBJECT property.
	* @param aSUBJECT java.lang.String value.
	*/
	public void setSUBJECT(String aSUBJECT) {
	  SUBJECT = aSUBJECT;
	  dirty = true;
	}

	/**
	* Sets the value of the SCORE property.
	* @param aSCORE java.lang.Integer value.
	*/
	public void setSCORE(Integer aSCORE) {
	  SCORE = aSCORE;
	  dirty = true;
	}

	/**
	* Sets the value of the SENDERIP property.
	* @param aSENDERIP java.lang.String value.
	*/
	public void setSENDERIP(String aSENDERIP) {
	  SENDERIP = aSENDERIP;
	  dirty = true;
	}

	/**
	* Sets the value of the DATASIZE property.
	* @param aDATASIZE java.lang.Integer value.
	*/
	public void setDATASIZE(Integer aDATASIZE) {
	  DATASIZE = aDATASIZE;
	  dirty = true;
	}

	/**
	* Sets the value of the PROFILEID property.
	* @param aPROFILEID java.lang.Integer value.
	*/
	public void setPROFILEID(Integer aPROFILEID) {
	  PROFILEID = aPROFILEID;
	  dirty = true;
	}

	/**
	* Sets the value of the MSGTYPE property.
	* @param aMSGTYPE java.lang.String value.
	*/
	public void setMSGTYPE(String aMSGTYPE) {
	  MSGTYPE = aMSGTYPE;
	  dirty = true;
	}

	/**
	* Sets the value of the LOCALFILENAME property.
	* @param aLOCALFILENAME java.lang.String value.
	*/
	public void setLOCALFILENAME(String aLOCALFILENAME) {
	  LOCALFILENAME = aLOCALFILENAME;
	  dirty = true;
	}

	/**
	* Sets the value of the PROCESSINGTIME property.
	* @param aPROCESSINGTIME java.lang.Integer value.
	*/
	public void setPROCESSINGTIME(Integer aPROCESSINGTIME) {
	  PROCESSINGTIME = aPROCESSINGTIME;
	  dirty = true;
	}
}
