package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Defaults a null origin to 1, and stamps lastUpdated with the current time on every insert and
 * post.
 */
public class ExBlackListedDomains extends DaoBlackListedDomains {
	public ExBlackListedDomains() {
	}
/**
 * Constructor, required a database connection.
 * @param dbConn Connection object.
 */
public ExBlackListedDomains(Connection dbConn) {
	super(dbConn);
}

/**
 * This method will return a default value for the origin field if the field
 * contains null.
 * @return Value of the origin field
 */

public Integer getM_origin() {
	/*
	 * A null origin is treated as 1.
	 */
	if ( m_origin == null ) {
		// Only the returned value is defaulted; m_origin itself stays null.
		return new Integer(1);
	}
	else return m_origin;
}

/**
 * Inserts a new record in the database.
 * Value for lastUpdated will be the current system time.
 * @return <code>true</code> if the method succeeds.
 */
public boolean insert() {
	try{
		// Java rejects a catch for a checked exception the try block cannot throw. This
		// unreachable throw makes the catch legal, so a SQLException from the base class is logged
		// and turned into false.
		if (false) {
			// the base class throws SQLException without declaring it
			throw (SQLException) null;
		}
		// Any lastUpdated set by the caller is overwritten.
		setM_lastUpdated(new Timestamp(System.currentTimeMillis()));
		return super.insert();
	} catch (SQLException e){
		LoggingFW.log(Level.ERROR_INT, this,e.getMessage());
		return false;
	}
}
/**
 * Updates the current record in the database.
 * Origin is changed to 2 if it was 1, otherwise to 3.
 * Value for lastUpdated is always set to the current system time.
 *
 * @return <code>true</code> if the method succeeds.
 */
public boolean post() {
	try {
		if (false) {
			// the base class throws SQLException without declaring it
			throw (SQLException) null;
		}
		setM_lastUpdated(new Timestamp(System.currentTimeMillis()));
		// Example values: null or 1 becomes 2, and 2, 3 or any other value becomes 3.
		if (getM_origin().intValue() == 1){
			setM_origin(new Integer(2));
		}
		else{
			setM_origin(new Integer(3));
		}
		return super.post();
	} catch (SQLException e){
		LoggingFW.log(Level.ERROR_INT, this,e.getMessage(),e);
		return false;
	}
}
}
