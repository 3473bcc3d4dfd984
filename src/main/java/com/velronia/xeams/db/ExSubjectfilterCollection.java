package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class contains logic to delete subject filters for a specific user (profile) 
 */
public class ExSubjectfilterCollection extends DaoSubjectfilterCollection {

	//** Constructor **/
	public ExSubjectfilterCollection(Connection dbConn ) {
		super(dbConn);
	}
	
	/**
	 * Delete filters for one profile
	 * @param profileId
	 * @return the number of records deleted when delete is successful and -1 for error
	 */
	public int deleteForOneProfile(int profileId) {
		Statement stmt = null;		
		// With no connection this returns -1 and writes no log entry. A result of 0 means the
		// delete ran but no row had this profile.
		if(dbConn == null) {
			return -1;
		}
		int numRecords = 0;
		String sql = "delete from subjectfilter where profileid = "+profileId;
		try {
			stmt = dbConn.createStatement();
			numRecords = stmt.executeUpdate(sql); 
			// The statement is closed here and again in finally. A second close on a JDBC
			// statement does nothing.
			stmt.close();
			return numRecords;
		}catch(SQLException sqle) {
			LoggingFW.log(Level.ERROR_INT, this, "Failed to delete records in subject filter for profile id "+profileId);
		}finally { 
			try { 
				if(stmt != null) stmt.close(); 
			} catch(SQLException sqle) {} 
		}		
		return -1;			
	}
	

}
