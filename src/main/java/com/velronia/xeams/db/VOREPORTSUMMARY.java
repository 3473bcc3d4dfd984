package com.velronia.xeams.db;

import java.io.Serializable;

/**
 * PROFILEID, YY and MM are the only fields with org_ copies, and the setters do not update those
 * copies. Every setter marks the object dirty, even if the value is unchanged.
 */
public class VOREPORTSUMMARY implements Serializable, Cloneable {
	
	//Dirty flag to identify if this object needs to be persisted to the database.
	protected boolean dirty = false;

	protected Integer PROFILEID;
	protected Integer org_PROFILEID;
	protected Integer YY;
	protected Integer org_YY;
	/**
	 * No setter checks ranges, so MM and YY accept any Integer, including null or out-of-calendar
	 * values.
	 */
	protected Integer MM;
	protected Integer org_MM;
	protected Integer TOTALGOOD;
	protected Integer TOTALJUNK;
	protected Integer TOTALPOSSJUNK;


   	/**
   	 * Returns flag whether bean is dirty or not.
     * @return Dirty flag.
   	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	* Returns the PROFILEID property.
	* @return java.lang.Integer
	*/
	public Integer getPROFILEID() {
	  return PROFILEID;
	}

	/**
	* Returns the YY property.
	* @return java.lang.Integer
	*/
	public Integer getYY() {
	  return YY;
	}

	/**
	* Returns the MM property.
	* @return java.lang.Integer
	*/
	public Integer getMM() {
	  return MM;
	}

	/**
	* Returns the TOTALGOOD property.
	* @return java.lang.Integer
	*/
	public Integer getTOTALGOOD() {
	  return TOTALGOOD;
	}

	/**
	* Returns the TOTALJUNK property.
	* @return java.lang.Integer
	*/
	public Integer getTOTALJUNK() {
	  return TOTALJUNK;
	}

	/**
	* Returns the TOTALPOSSJUNK property.
	* @return java.lang.Integer
	*/
	public Integer getTOTALPOSSJUNK() {
	  return TOTALPOSSJUNK;
	}

	/**
	* Set the value of the dirty property to false.
	*/
	public void setClean() {
	  dirty = false;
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
	* Sets the value of the YY property.
	* @param aYY java.lang.Integer value.
	*/
	public void setYY(Integer aYY) {
	  YY = aYY;
	  dirty = true;
	}

	/**
	* Sets the value of the MM property.
	* @param aMM java.lang.Integer value.
	*/
	public void setMM(Integer aMM) {
	  MM = aMM;
	  dirty = true;
	}

	/**
	* Sets the value of the TOTALGOOD property.
	* @param aTOTALGOOD java.lang.Integer value.
	*/
	public void setTOTALGOOD(Integer aTOTALGOOD) {
	  TOTALGOOD = aTOTALGOOD;
	  dirty = true;
	}

	/**
	* Sets the value of the TOTALJUNK property.
	* @param aTOTALJUNK java.lang.Integer value.
	*/
	public void setTOTALJUNK(Integer aTOTALJUNK) {
	  TOTALJUNK = aTOTALJUNK;
	  dirty = true;
	}

	/**
	* Sets the value of the TOTALPOSSJUNK property.
	* @param aTOTALPOSSJUNK java.lang.Integer value.
	*/
	public void setTOTALPOSSJUNK(Integer aTOTALPOSSJUNK) {
	  TOTALPOSSJUNK = aTOTALPOSSJUNK;
	  dirty = true;
	}

	/**
	*	Returns a clone of this object. Not a deep clone.
	*/
	public Object clone() throws CloneNotSupportedException {
		// This clone is shallow, but every field is an Integer, so clone and original share no
		// mutable state. The dirty flag is copied as it stands.
		return super.clone();
	}
}
