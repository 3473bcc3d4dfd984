package com.velronia.xeams.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Same dirty rule as the other value objects: any setter sets dirty, even one passing the current
 * value or null, and setClean() is the only reset. HIP alone has an org_ copy, untouched by
 * setHIP.
 */
public class VOHONEYPOTIP implements Serializable {
	
	//Dirty flag to identify if this object needs to be persisted to the database.
	protected boolean dirty = false;

	protected Integer HIP;
	protected Integer org_HIP;
	protected String IPADDRESS;
	protected String REASON;
	/**
	 * SCORE and PROFILEID are boxed Integers that start as null, so callers must check them before
	 * unboxing.
	 */
	protected Integer SCORE;
	protected Timestamp LASTUPDATED;
	protected Integer PROFILEID;


   	/**
   	 * Returns flag whether bean is dirty or not.
     * @return Dirty flag.
   	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	* Returns the HIP property.
	* @return java.lang.Integer
	*/
	public Integer getHIP() {
	  return HIP;
	}

	/**
	* Returns the IPADDRESS property.
	* @return java.lang.String
	*/
	public String getIPADDRESS() {
	  return IPADDRESS;
	}

	/**
	* Returns the REASON property.
	* @return java.lang.String
	*/
	public String getREASON() {
	  return REASON;
	}

	/**
	* Returns the SCORE property.
	* @return java.lang.Integer
	*/
	public Integer getSCORE() {
	  return SCORE;
	}

	/**
	* Returns the LASTUPDATED property.
	* @return java.sql.Timestamp
	*/
	public Timestamp getLASTUPDATED() {
	  return LASTUPDATED;
	}

	/**
	* Returns the PROFILEID property.
	* @return java.lang.Integer
	*/
	public Integer getPROFILEID() {
	  return PROFILEID;
	}

	/**
	* Set the value of the dirty property to false.
	*/
	public void setClean() {
	  dirty = false;
	}

	/**
	* Sets the value of the HIP property.
	* @param aHIP java.lang.Integer value.
	*/
	public void setHIP(Integer aHIP) {
	  HIP = aHIP;
	  dirty = true;
	}

	/**
	* Sets the value of the IPADDRESS property.
	* @param aIPADDRESS java.lang.String value.
	*/
	public void setIPADDRESS(String aIPADDRESS) {
	  IPADDRESS = aIPADDRESS;
	  dirty = true;
	}

	/**
	* Sets the value of the REASON property.
	* @param aREASON java.lang.String value.
	*/
	public void setREASON(String aREASON) {
	  REASON = aREASON;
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
	* Sets the value of the LASTUPDATED property.
	* @param aLASTUPDATED java.sql.Timestamp value.
	*/
	public void setLASTUPDATED(Timestamp aLASTUPDATED) {
	  LASTUPDATED = aLASTUPDATED;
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
}
