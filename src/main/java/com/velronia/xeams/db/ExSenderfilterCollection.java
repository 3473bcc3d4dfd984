package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class does the job of deleting the filters for a user
 */
public class ExSenderfilterCollection extends DaoSenderfilterCollection {

	/**
	 * Constructor 
	 * @param dbConn
	 */
	public ExSenderfilterCollection(Connection dbConn) {
		super(dbConn);
	}
	
	/**
	 * Delete filters for one profile
	 * @param profileId
	 * @return the number of records deleted when delete is successful and -1 for error
	 */
	public int deleteForOneProfile(int profileId) {
		Statement stmt = null;		
		// A missing connection returns -1 without logging, the same value as a failed delete. A
		// delete that matches no rows returns 0.
		if(dbConn == null) {
			return -1;
		}
		int numRecords = 0;
		String sql = "delete from senderfilter where profileid = "+profileId;
		try {
			stmt = dbConn.createStatement();
			numRecords = stmt.executeUpdate(sql); 
			// The finally block closes the statement a second time. JDBC treats closing an
			// already-closed statement as a no-op.
			stmt.close();
			return numRecords;
		}catch(SQLException sqle) {
			LoggingFW.log(Level.ERROR_INT, this, "Failed to delete records in sender filter for profile id "+profileId);
		}finally { 
			try { 
				if(stmt != null) stmt.close(); 
			} catch(SQLException sqle) {} 
		}		
		return -1;
	}}
