package com.velronia.xeams.db;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Only RID has an org_ copy, and setRID does not update it. Every setter marks the object dirty
 * unconditionally, and setClean() is the only reset.
 */
public class VOREPORTS implements Serializable, Cloneable {
	
	//Dirty flag to identify if this object needs to be persisted to the database.
	protected boolean dirty = false;

	protected Integer RID;
	protected Integer org_RID;
	protected Integer PROFILEID;
	protected Timestamp DATEADDED;
	/**
	 * REPORTDATE is a java.sql.Date while DATEADDED is a Timestamp. Both are mutable objects
	 * stored by reference, not copied.
	 */
	protected Date REPORTDATE;
	protected Integer GOOD;
	protected Integer JUNK;
	protected Integer POSSJUNK;


   	/**
   	 * Returns flag whether bean is dirty or not.
     * @return Dirty flag.
   	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	* Returns the RID property.
	* @return java.lang.Integer
	*/
	public Integer getRID() {
	  return RID;
	}

	/**
	* Returns the PROFILEID property.
	* @return java.lang.Integer
	*/
	public Integer getPROFILEID() {
	  return PROFILEID;
	}

	/**
	* Returns the DATEADDED property.
	* @return java.sql.Timestamp
	*/
	public Timestamp getDATEADDED() {
	  return DATEADDED;
	}

	/**
	* Returns the REPORTDATE property.
	* @return java.sql.Date
	*/
	public Date getREPORTDATE() {
	  return REPORTDATE;
	}

	/**
	* Returns the GOOD property.
	* @return java.lang.Integer
	*/
	public Integer getGOOD() {
	  return GOOD;
	}

	/**
	* Returns the JUNK property.
	* @return java.lang.Integer
	*/
	public Integer getJUNK() {
	  return JUNK;
	}

	/**
	* Returns the POSSJUNK property.
	* @return java.lang.Integer
	*/
	public Integer getPOSSJUNK() {
	  return POSSJUNK;
	}

	/**
	* Set the value of the dirty property to false.
	*/
	public void setClean() {
	  dirty = false;
	}

	/**
	* Sets the value of the RID property.
	* @param aRID java.lang.Integer value.
	*/
	public void setRID(Integer aRID) {
	  RID = aRID;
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
	* Sets the value of the DATEADDED property.
	* @param aDATEADDED java.sql.Timestamp value.
	*/
	public void setDATEADDED(Timestamp aDATEADDED) {
	  DATEADDED = aDATEADDED;
	  dirty = true;
	}

	/**
	* Sets the value of the REPORTDATE property.
	* @param aREPORTDATE java.sql.Date value.
	*/
	public void setREPORTDATE(Date aREPORTDATE) {
	  REPORTDATE = aREPORTDATE;
	  dirty = true;
	}

	/**
	* Sets the value of the GOOD property.
	* @param aGOOD java.lang.Integer value.
	*/
	public void setGOOD(Integer aGOOD) {
	  GOOD = aGOOD;
	  dirty = true;
	}

	/**
	* Sets the value of the JUNK property.
	* @param aJUNK java.lang.Integer value.
	*/
	public void setJUNK(Integer aJUNK) {
	  JUNK = aJUNK;
	  dirty = true;
	}

	/**
	* Sets the value of the POSSJUNK property.
	* @param aPOSSJUNK java.lang.Integer value.
	*/
	public void setPOSSJUNK(Integer aPOSSJUNK) {
	  POSSJUNK = aPOSSJUNK;
	  dirty = true;
	}

	/**
	*	Returns a clone of this object. Not a deep clone.
	*/
	public Object clone() throws CloneNotSupportedException {
		// This is a shallow copy. The clone shares the REPORTDATE and DATEADDED objects with the
		// original and copies the dirty flag as it stands.
		return super.clone();
	}
}
