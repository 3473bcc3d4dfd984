package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.SQLException;

public class ExMailactions extends DaoMailactions {

	public ExMailactions() {
		super() ;
	}

	public ExMailactions(Connection m_dbConn) {
		super(m_dbConn);
	}

	/**
	 * Inserts the record; a database error is logged and reported as false.
	 */
	public boolean insert() {
		try {
			if (false)
				throw (SQLException) null; // the DAO methods may throw SQLException without declaring it
			return super.insert();
		} catch (SQLException e) {
			// Only the message is logged here, without the exception itself.
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
			return false;
		}
	}
}
