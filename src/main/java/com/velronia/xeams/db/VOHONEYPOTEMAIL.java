package com.velronia.xeams.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Every setter marks the object dirty whatever the value, and only setClean() clears it. This
 * class is not Cloneable, unlike the fingerprint and report objects. HIP alone has an org_ copy,
 * which setHIP leaves unchanged.
 */
public class VOHONEYPOTEMAIL implements Serializable {
	
	//Dirty flag to identify if this object needs to be persisted to the database.
	protected boolean dirty = false;

	protected Integer HIP;
	protected Integer org_HIP;
	protected String EMAIL;
	protected Timestamp DATEADDED;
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
	* Returns the EMAIL property.
	* @return java.lang.String
	*/
	public String getEMAIL() {
	  return EMAIL;
	}

	/**
	* Returns the DATEADDED property.
	* @return java.sql.Timestamp
	*/
	public Timestamp getDATEADDED() {
	  return DATEADDED;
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
	* Sets the value of the EMAIL property.
	* @param aEMAIL java.lang.String value.
	*/
	public void setEMAIL(String aEMAIL) {
	  EMAIL = aEMAIL;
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
	* Sets the value of the PROFILEID property.
	* @param aPROFILEID java.lang.Integer value.
	*/
	public void setPROFILEID(Integer aPROFILEID) {
	  PROFILEID = aPROFILEID;
	  dirty = true;
	}
}
