package com.velronia.xeams.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Value object for one fingerprint row. Every setter marks the object dirty, even when the new
 * value equals the old one or is null. Only setClean() clears the flag, and a new object starts
 * clean.
 */
public class VOFINGERPRINT implements Serializable, Cloneable {
	
	//Dirty flag to identify if this object needs to be persisted to the database.
	protected boolean dirty = false;

	protected Integer SUBJECT;
	/**
	 * SUBJECT, ATTACHMENTS, HTML and BODY are the only fields with org_ copies. The setters below
	 * leave those copies unchanged, so they can differ from the current values.
	 */
	protected Integer org_SUBJECT;
	protected Integer ATTACHMENTS;
	protected Integer org_ATTACHMENTS;
	protected Integer HTML;
	protected Integer org_HTML;
	protected Integer BODY;
	protected Integer org_BODY;
	protected Timestamp DATEADDED;
	protected Timestamp LASTMODIFIED;
	protected Integer OCCURCOUNT;
	protected Integer MAXSCORE;
	protected Integer MINSCORE;
	protected Integer AVGSCORE;


   	/**
   	 * Returns flag whether bean is dirty or not.
     * @return Dirty flag.
   	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	* Returns the SUBJECT property.
	* @return java.lang.Integer
	*/
	public Integer getSUBJECT() {
	  return SUBJECT;
	}

	/**
	* Returns the ATTACHMENTS property.
	* @return java.lang.Integer
	*/
	public Integer getATTACHMENTS() {
	  return ATTACHMENTS;
	}

	/**
	* Returns the HTML property.
	* @return java.lang.Integer
	*/
	public Integer getHTML() {
	  return HTML;
	}

	/**
	* Returns the BODY property.
	* @return java.lang.Integer
	*/
	public Integer getBODY() {
	  return BODY;
	}

	/**
	* Returns the DATEADDED property.
	* @return java.sql.Timestamp
	*/
	public Timestamp getDATEADDED() {
	  return DATEADDED;
	}

	/**
	* Returns the LASTMODIFIED property.
	* @return java.sql.Timestamp
	*/
	public Timestamp getLASTMODIFIED() {
	  return LASTMODIFIED;
	}

	/**
	* Returns the OCCURCOUNT property.
	* @return java.lang.Integer
	*/
	public Integer getOCCURCOUNT() {
	  return OCCURCOUNT;
	}

	/**
	* Returns the MAXSCORE property.
	* @return java.lang.Integer
	*/
	public Integer getMAXSCORE() {
	  return MAXSCORE;
	}

	/**
	* Returns the MINSCORE property.
	* @return java.lang.Integer
	*/
	public Integer getMINSCORE() {
	  return MINSCORE;
	}

	/**
	* Returns the AVGSCORE property.
	* @return java.lang.Integer
	*/
	public Integer getAVGSCORE() {
	  return AVGSCORE;
	}

	/**
	* Set the value of the dirty property to false.
	*/
	public void setClean() {
	  dirty = false;
	}

	/**
	* Sets the value of the SUBJECT property.
	* @param aSUBJECT java.lang.Integer value.
	*/
	public void setSUBJECT(Integer aSUBJECT) {
	  SUBJECT = aSUBJECT;
	  dirty = true;
	}

	/**
	* Sets the value of the ATTACHMENTS property.
	* @param aATTACHMENTS java.lang.Integer value.
	*/
	public void setATTACHMENTS(Integer aATTACHMENTS) {
	  ATTACHMENTS = aATTACHMENTS;
	  dirty = true;
	}

	/**
	* Sets the value of the HTML property.
	* @param aHTML java.lang.Integer value.
	*/
	public void setHTML(Integer aHTML) {
	  HTML = aHTML;
	  dirty = true;
	}

	/**
	* Sets the value of the BODY property.
	* @param aBODY java.lang.Integer value.
	*/
	public void setBODY(Integer aBODY) {
	  BODY = aBODY;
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
	* Sets the value of the LASTMODIFIED property.
	* @param aLASTMODIFIED java.sql.Timestamp value.
	*/
	public void setLASTMODIFIED(Timestamp aLASTMODIFIED) {
	  LASTMODIFIED = aLASTMODIFIED;
	  dirty = true;
	}

	/**
	* Sets the value of the OCCURCOUNT property.
	* @param aOCCURCOUNT java.lang.Integer value.
	*/
	public void setOCCURCOUNT(Integer aOCCURCOUNT) {
	  OCCURCOUNT = aOCCURCOUNT;
	  dirty = true;
	}

	/**
	* Sets the value of the MAXSCORE property.
	* @param aMAXSCORE java.lang.Integer value.
	*/
	public void setMAXSCORE(Integer aMAXSCORE) {
	  MAXSCORE = aMAXSCORE;
	  dirty = true;
	}

	/**
	* Sets the value of the MINSCORE property.
	* @param aMINSCORE java.lang.Integer value.
	*/
	public void setMINSCORE(Integer aMINSCORE) {
	  MINSCORE = aMINSCORE;
	  dirty = true;
	}

	/**
	* Sets the value of the AVGSCORE property.
	* @param aAVGSCORE java.lang.Integer value.
	*/
	public void setAVGSCORE(Integer aAVGSCORE) {
	  AVGSCORE = aAVGSCORE;
	  dirty = true;
	}

	/**
	*	Returns a clone of this object. Not a deep clone.
	*/
	public Object clone() throws CloneNotSupportedException {
		// This is a shallow copy. The clone shares the DATEADDED and LASTMODIFIED Timestamp
		// objects with the original, so calling setTime on one changes both. The dirty flag is
		// copied as it stands. The Integer fields are immutable and cannot change under either
		// copy.
		return super.clone();
	}
}
