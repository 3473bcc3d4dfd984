package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Represents a collection of black listed ip addresses matching a certain criteria.
 * The instance of this class will provide to iterate over the list of records.
 *
 * @see DaoBlacklistedipCollection
 */
public class ExBlacklistedipCollection extends DaoBlacklistedipCollection {

	public ExBlacklistedipCollection(Connection dbConn) {
		super(dbConn);
	}

	/**
	 * Deletes every blacklistedip row for the profile and returns the count from executeUpdate. -1
	 * means there is no connection or the statement failed, and a failure is logged.
	 */
	public int deleteForOneProfile(int profileId) {

		Statement stmt = null;
		if ( dbConn == null ) return -1;
		int ret = 0;
		/*
		 *  Run The Query
		 */
		String sql = "delete from blacklistedip where profileid = " + profileId;
		try {
			stmt = dbConn.createStatement();

			ret = stmt.executeUpdate( sql );

			stmt.close();
		}
		catch (SQLException e) {
			LoggingFW.log(Level.ERROR_INT, this
				, "Failed to delete records in black listed filter for profile id " + profileId );
			return -1;
		}
		finally {
			try {
				// Closing an already closed Statement has no effect, so this repeat of the close
				// in the try does no harm.
				if ( stmt != null ) stmt.close();
			}
			catch (SQLException e) {
			}
		}
		return ret;
	}


}
