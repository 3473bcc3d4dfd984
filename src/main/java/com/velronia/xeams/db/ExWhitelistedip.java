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
	public class ExWhitelistedip extends DaoWhitelistedip {

		//** Constructor **/
		public ExWhitelistedip() {}	
		public ExWhitelistedip(Connection dbConn ) {
			super(dbConn);
		}
		
		/* (non-Javadoc)
		 * Overrides the default super (DaoWhitelistedip) to return a value of 1 when no value has already 
		 * been set for m_origin
		 * @see com.velronia.xeams.db.DaoWhitelistedip#getM_origin()
		 */
		public Integer getM_origin() {
			// A null origin reads as 1, and post() relies on this when it picks the next origin.
			if( m_origin == null) {
				return new Integer( 1);
			}
			return m_origin;
		}
		
		/* (non-Javadoc)
		 * Overrides the default insert() to adjust the last update time right before calling
		 * 	the super's insert().
		 * @see com.velronia.xeams.db.DaoWhitelistedip#insert()
		 */
		public boolean insert() {
			try {
				// The time is set before the super call so the written row carries the current
				// time. On failure the object keeps it, the exception is logged and false is
				// returned.
				setM_lastUpdated(new Timestamp(System.currentTimeMillis()));
				return super.insert();
			}
			catch (SQLException e) {
				LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
				return false;
			}
		}
		
		/* (non-Javadoc)
		 * Overrides the default post() to adjust the last update time right and the origin
		 * 	before calling the super's post()
		 * @see com.velronia.xeams.db.DaoWhitelistedip#post()
		 */
		public boolean post() {
			try {			
				setM_lastUpdated(new Timestamp(System.currentTimeMillis()));
		        // Only origin 1 maps to 2, and every other value maps to 3, so 3 stays 3 on later
		        // posts. Example: unset origin, first post stores 2, second post stores 3.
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
