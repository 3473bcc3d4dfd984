/*
 * Deletes all bodyfilter rows for one profile and returns how many rows went, or -1 when there is
 * no connection or the delete raises an SQLException.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ExBodyfilterCollection extends DaoBodyfilterCollection{

	public ExBodyfilterCollection(Connection conn) {
		super(conn);
	}

	public int deleteForOneProfile(int profileId) {
		int count = 0;
		String sql = "delete from bodyfilter where profileid = " + profileId;
		Statement stmt = null;
		// The -1 result keeps failure apart from a profile that simply had no rows, which returns
		// 0.
		if (dbConn == null)
			return -1;
		try {
			stmt = dbConn.createStatement();
			count = stmt.executeUpdate (sql);
			stmt.close();
		} catch (SQLException e) { 
			LoggingFW.log(Level.ERROR_INT, this, "Failed to delete records in body filter for profile id " + profileId);
			return -1;
		}
		finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException ignore) {};
		}
		return count;
	}
}
