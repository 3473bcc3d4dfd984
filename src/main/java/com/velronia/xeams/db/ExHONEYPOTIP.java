package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
* Record level class. This class adds to the base class DaoHONEYPOTIP methods to update information in the database
*/
public class ExHONEYPOTIP extends DaoHONEYPOTIP {

	public ExHONEYPOTIP() {
		super() ;
	}

	public ExHONEYPOTIP(Connection m_dbConn) {
		super(m_dbConn);
	}
	
	/**
	 * Locates a record by IP address and populates the current object with data found in the database. 
	 * @return Indicates whether the search succeeded in locating at least one record
	 */
	public boolean fetchByIP(String ip) {
		// A read-only object never queries and reports not found.
		if (readOnly) return false;
		
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean found = false;
		if (dbConn == null) return false;
		
		String statement = "select * from HONEYPOTIP where IPADDRESS = ?";
		
		try {
			st = dbConn.prepareStatement(statement);
			st.setString(1, ip);
			rs = st.executeQuery();
			// Only the first matching row is loaded into this object.
			if (rs.next()) {
				this.fillFromResultSet(rs);
				found = true;		            
			} 
		} catch (SQLException e) {
			dirty = false;
			valid = false;
	  		LoggingFW.log(Level.ERROR_INT, this, "Error while running: " + statement + ". Message = " + e.getMessage(), e);
	  		return false;
		} finally {
			try {
				if (rs != null) rs.close();
				if (st != null) st.close();
			} catch (SQLException ignore){};
		}
		
		dirty = false;
		valid = true;
		return found;
	}
	

	
	/**
	 * Inserts the record without first checking whether it already exists.
	 * A database error is passed on to the caller as an SQLException.
	 * 
	 * @return true if the data was inserted
	 */
	public boolean insertWithoutFetch() {
		// A read-only object or a missing connection gives false without touching the database.
		if (readOnly) return false;
		PreparedStatement pstmt = null;
		if (dbConn == null) return false;
		
		try {
			// Generate insert statement
			if (insertSQLString == null)
				insertSQLString = getInsertString();
			
				// Positions 1 to 5 must follow the column order of the insert string: IP, reason,
				// score, last updated, profile id.
				pstmt = dbConn.prepareStatement(insertSQLString);
				
				// 	Set values for the PreparedStatement
				if (IPADDRESS == null)
					pstmt.setNull(1, java.sql.Types.VARCHAR);
				else
					pstmt.setString(1,IPADDRESS);
	
				if (REASON == null)
					pstmt.setNull(2, java.sql.Types.VARCHAR);
				else
					pstmt.setString(2,REASON);
	
				if (SCORE == null)
					pstmt.setNull(3, java.sql.Types.INTEGER);
				else
					pstmt.setInt(3,SCORE.intValue());
	
				if (LASTUPDATED == null)
					pstmt.setNull(4, java.sql.Types.TIMESTAMP);
				else
					pstmt.setTimestamp(4,LASTUPDATED);
	
				if (PROFILEID == null)
					pstmt.setNull(5, java.sql.Types.INTEGER);
				else
					pstmt.setInt(5,PROFILEID.intValue());
	
				//	Run the INSERT statement
				pstmt.executeUpdate();
				pstmt.close();
	
				// Reached only after the insert has run without error.
				dirty = false;
				valid = true;
		} catch (SQLException e) {
			// Rethrows the SQLException undeclared, so callers that catch SQLException, such as
			// the honey pot check, still receive it.
			throw rethrowUnchecked(e);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException ignore) {};
		}
		
		return true;
	}

	// Throws the checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased, so the original exception is thrown unchanged. The
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
