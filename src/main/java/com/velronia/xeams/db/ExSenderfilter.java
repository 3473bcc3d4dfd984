/*
 * Sender filter record whose insert and post set the last-updated time to the current clock before
 * handing off to the parent, logging any database error and returning false. Post also advances
 * the origin marker.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ExSenderfilter extends DaoSenderfilter {

	public ExSenderfilter() {
		super() ;
	}

	public ExSenderfilter(Connection m_dbConn) {
		super(m_dbConn);
	}

	public boolean insert() {
		try {
			if (false)
				throw (SQLException) null; // the DAO methods may throw SQLException without declaring it
			super.setM_lastUpdated(new Timestamp(System.currentTimeMillis()));
			return super.insert();
		} catch (SQLException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * An unset origin reads as 1, so post handles a record with no origin the same as origin 1.
	 */
	public Integer getM_origin() {
		if (m_origin == null)
			return new Integer(1); // default value is 1
		else
			return m_origin;
	}

	public boolean post() {
		try {
			if (false)
				throw (SQLException) null; // the DAO methods may throw SQLException without declaring it
			super.setM_lastUpdated(new Timestamp(System.currentTimeMillis()));

			// Example: null or 1 becomes 2; 2, 3 or any other value becomes 3, so repeated posts
			// stay at 3.
			if (this.getM_origin().intValue() == 1)
				super.setM_origin(new Integer(2));
			else
				super.setM_origin(new Integer(3));

			return super.post();
		} catch (SQLException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			return false;
		}
	}

}
