package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

	/**
	 * This class contains logic to delete white listed ip addressess for a specific user (profile) 
	 */
	public class ExWhitelistedipCollection extends DaoWhitelistedipCollection {

		/** Constructor **/
		public ExWhitelistedipCollection(Connection dbConn ) {
			super(dbConn);
		}
		
		/**
		 * Delete filters for one profile
		 * @param profileId
		 * @return the number of records deleted when delete is successful and -1 for error
		 */
		public int deleteForOneProfile(int profileId) {
			Statement stmt = null;		
			// No connection gives -1 with no log entry. A successful delete that matches nothing
			// gives 0, so callers must test for -1, not for 0.
			if(dbConn == null) {
				return -1;
			}
			int numRecords = 0;
			// profileId is an int, so the statement text holds only digits and an optional minus
			// sign.
			String sql = "delete from whitelistedip where profileid = "+profileId;
			try {
				stmt = dbConn.createStatement();
				numRecords = stmt.executeUpdate(sql); 
				stmt.close();
				return numRecords;
			}catch(SQLException sqle) {
				LoggingFW.log(Level.ERROR_INT, this, "Failed to delete records in white listed filter for profile id "+profileId);
			}finally { 
				try { 
					if(stmt != null) stmt.close(); 
				} catch(SQLException sqle) {} 
			}		
			return -1;			
		}
		

	}
