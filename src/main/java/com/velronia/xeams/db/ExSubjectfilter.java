package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * This class overrides insert and post methods so as the lastupdate time 
 * and the origin could be adjusted right before performing the operation
 */
public class ExSubjectfilter extends DaoSubjectfilter {

	//** Constructor **/
	public ExSubjectfilter() {}	
	public ExSubjectfilter(Connection dbConn ) {
		super(dbConn);
	}
	
	/**
	 * Overrides the default super (DaoSubjectFilter) to return a value of 1 when no value has already 
	 * been set for m_origin
	 * @see com.velronia.xeams.db.DaoSubjectfilter#getM_origin()
	 */
	public Integer getM_origin() {
		// An origin that was never set reads as 1, so the first post() on a fresh object stores 2.
		if( m_origin == null) {
			return new Integer( 1);
		}
		return m_origin;
	}
	
	/**
	 * Overrides the default insert() to adjust the last update time right before calling
	 * 	the super's insert().
	 * @see com.velronia.xeams.db.DaoSubjectfilter#insert()
	 */
	public boolean insert() {
		try {
			// The timestamp is set before the super call so the written row carries it. The object
			// keeps the new time even when the write fails and false is returned.
			setM_lastUpdated(new Timestamp(System.currentTimeMillis()));
			return super.insert();
		}
		catch (SQLException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Overrides the default post() to adjust the last update time right and the origin
	 * 	before calling the super's post()
	 * @see com.velronia.xeams.db.DaoSubjectfilter#post()
	 */
	public boolean post() {
		try {			
			setM_lastUpdated(new Timestamp(System.currentTimeMillis()));
	        // Origin 1 becomes 2, and every other value, including 2 or 3, becomes 3. Example: a
	        // new object posted twice stores 2, then 3.
	        if( getM_origin().intValue() == 1) {
				setM_origin(new Integer( 2));
			}
			else {
				setM_origin(new Integer( 3));
			}
			return super.post();
		}
		catch (SQLException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			return false;
		}
	}	

}
