package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * One row of whitelistedip, keyed by ipaddress and profileid. The org_ copies keep the key as it
 * was last read or written, so post can still find the row after the key setters change it.
 */
public class DaoWhitelistedip {

	/**
	 * Database connection object.
	 */
	protected Connection dbConn;

	/**
	 * Boolean indicating whether this object
	 * is valid.
	 */
	protected boolean valid;

	/**
	 * Boolean that indicates whether this object
	 * is read only or not.
	 */
	protected boolean readOnly;

	/**
	 * Boolean that tells whether this object has pending changes or not.
	 */
	protected boolean dirty;


	/**
	 * SQL String used to fetch a row by PK, held here to save time.
	 */
	protected String selectSQLString = null;

	/**
	 * SQL String used to insert a row, held here to save time.
	 */
	protected String insertSQLString = null;

	/**
	 * SQL String used to update a row by PK, held here to save time.
	 */
	protected String updateSQLString = null;

	/**
	 * SQL String used to delete a row by PK, held here to save time.
	 */
	protected String deleteSQLString = null;

	/**
	 * Second DB connection field; not used by this class.
	 */
	protected Connection dbConnection = null;


	/*
	 *  Member properties.
	 */

	

	/**
	 * Property ipaddress, type VARCHAR, key.
	 */
	protected String m_ipaddress;

	/**
	 * Original value of ipaddress. Used while posting the update.
	 */
	protected String org_m_ipaddress;

	/**
	 * Property profileid, type INTEGER, key.
	 */
	protected Integer m_profileid;

	/**
	 * Original value of profileid. Used while posting the update.
	 */
	protected Integer org_m_profileid;

	/**
	 * Property lastUpdated, type TIMESTAMP.
	 */
	protected Timestamp m_lastUpdated;

	/**
	 * Property origin, type INTEGER.
	 */
	protected Integer m_origin;

	/**
	 * Constructor, initializes with a database connection.
	 * @param dbConnxn database connection.
	 */
	public DaoWhitelistedip(Connection dbConnxn) {
		this.dbConn = dbConnxn;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	/**
	 * Constructor without a database connection; the object is read only.
	 */
	public DaoWhitelistedip() {
		// Read only: delete, fetchByPk, insert and post all return false without touching the
		// database.
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}
	
	public boolean isDirty() {
		return dirty;
	}

	public boolean isValid() {
		return valid;
	}

	public String getM_ipaddress() {
		return m_ipaddress;
	}

	public Integer getM_profileid() {
		return m_profileid;
	}

	public Timestamp getM_lastUpdated() {
		return m_lastUpdated;
	}

	public Integer getM_origin() {
		return m_origin;
	}

	/**
	 * Clears the flag without writing anything to the database.
	 */
	public void setClean() {
		dirty = false;
	}

	/**
	 * Every setter marks the object dirty. Only fetchByPk, insert, post and setClean clear the
	 * flag.
	 */
	public void setM_ipaddress(String arg) {
		this.m_ipaddress = arg;
		dirty = true;
	}

	public void setM_profileid(Integer arg) {
		this.m_profileid = arg;
		dirty = true;
	}

	public void setM_lastUpdated(Timestamp arg) {
		this.m_lastUpdated = arg;
		dirty = true;
	}

	public void setM_origin(Integer arg) {
		this.m_origin = arg;
		dirty = true;
	}

	/**
	 * Removes this row from the table.
	 * <br><b>PLEASE PAY ATTENTION, THIS METHOD WILL DELETE <i>THIS</i> ROW.</b>
	 * So, this method should be invoked by an object that has been fetched with the PK in mind.
	 */
	public boolean delete() {
		// Returns true even when no row matched the key.
		if ( readOnly ) return false;
		PreparedStatement stmt = null;

		if ( dbConn == null ) return false;

		if ( deleteSQLString == null ) {
			StringBuffer s = new StringBuffer(512);
			s.append("DELETE from whitelistedip ");
			// The SQL text is built once per instance and reused after that.
			s.append(" where  ipaddress = ? and profileid = ?  ");
			deleteSQLString = s.toString();
		}


		try {
			stmt = dbConn.prepareStatement(deleteSQLString);

			// A row that was read or saved is deleted by the key it was read or saved under, as
			// update does; a row built with the setters alone, by the key it holds.
			String ipaddress = org_m_ipaddress != null ? org_m_ipaddress : m_ipaddress;
			Integer profileid = org_m_profileid != null ? org_m_profileid : m_profileid;
			//  Bind ipaddress, VARCHAR, key.

			if (ipaddress == null) {
				// In SQL "= NULL" is never true, so a null key part deletes nothing.
				stmt.setNull(1, Types.CHAR);
			}
			else {
				stmt.setString(1, ipaddress);
			}
			//  Bind profileid, INTEGER, key.

			if (profileid == null) {
				stmt.setNull(2, Types.INTEGER);
			}
			else {
				stmt.setInt(2, profileid.intValue());
			}

			stmt.executeUpdate();
			stmt.close();
			// valid goes false after the delete, and the org_ keys are left as they were.
			valid = false;
		}
		catch (SQLException e) {
			throw sneakyThrow(e);
		}

		finally {
			try {
				if ( stmt != null ) stmt.close();
			}
			catch (SQLException e) {
			}
		}
		return true;
	}

	public boolean fetchByPk(
						String ipaddress,
						Integer profileid) throws SQLException
	{
		boolean success = false;
		// Unlike the other methods, this one declares SQLException and lets it reach the caller.
		if ( readOnly ) return success;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		if ( dbConn == null ) {
			return success;
		}

		if ( selectSQLString == null ) {
			StringBuffer s = new StringBuffer(512);
			s.append("Select ipaddress, profileid, lastUpdated, origin");
			s.append(" from whitelistedip");
			s.append(" where  ipaddress = ? and profileid = ? ");


			selectSQLString = s.toString();
		}

		/*
		 *  Run The Query
		 */
		try {
			stmt = dbConn.prepareStatement(selectSQLString);

			//  Bind ipaddress, VARCHAR, key.

			if ( ipaddress == null ) {
				// A null argument binds SQL NULL, which matches no row.
				stmt.setNull(1, Types.CHAR);
			}
			else {
				stmt.setString(1, ipaddress);
			}
			//  Bind profileid, INTEGER, key.

			if ( profileid == null ) {
				stmt.setNull(2, Types.INTEGER);
			}
			else {
				stmt.setInt(2, profileid.intValue());
			}
			rs = stmt.executeQuery();

			// Only the first matching row is used.
			if (rs.next()) {
				this.fillFromResultSet(rs);
				success = true;
			}
		}
		catch (SQLException e) {
			// A failed query leaves the object invalid and clean before the exception goes to the
			// caller.
			valid = false;
			dirty = false;
			throw e;
		}
		finally {
			try {
				if ( rs!=null)rs.close();
				if ( stmt != null ) stmt.close();
			}
			catch (SQLException e) {
			}
		}
		// valid becomes true even when no row matched. Only the return value shows whether the
		// fields were loaded.
		valid = true;
		dirty  = false;
		return success;
	}

	/**
	 * Populates this object from the current row of the result set.
	 */
	public void fillFromResultSet(ResultSet rs) {
		try {
			m_ipaddress = rs.getString("ipaddress");
			// Loading also sets the org_ keys, so a later post targets this row.
			org_m_ipaddress = m_ipaddress;
			// getInt returns 0 for SQL NULL, so a null profileid or origin comes back as 0, not
			// null. A null lastUpdated stays null.
			m_profileid = new Integer(rs.getInt("profileid"));
			org_m_profileid = m_profileid;
			m_lastUpdated = rs.getTimestamp("lastUpdated");
			m_origin = new Integer(rs.getInt("origin"));
		}
		catch (SQLException e) {
			throw sneakyThrow(e);
		}

	}
	/**
	 *	Inserts Whitelistedip into db. Returns true if it succeeds.
	 */
	public boolean insert() throws SQLException {
		if ( readOnly ) return false;
		PreparedStatement stmt = null;
		if ( dbConn == null ) return false;

		try {
			//  Generate insert if needed
			if ( insertSQLString == null ) {
				StringBuffer s = new StringBuffer(512);
				s.append("INSERT INTO whitelistedip ");
				s.append(" (ipaddress, profileid, lastUpdated, origin) ");
				s.append(" values(?, ?, ?, ?) ");
				insertSQLString = s.toString();
			}

			stmt = dbConn.prepareStatement(insertSQLString);
			//  Bind ipaddress VARCHAR;

			if (m_ipaddress == null) {
			 	stmt.setNull(1, Types.CHAR);
			}
			else {
			 	stmt.setString(1, m_ipaddress);
			}
			//  Bind profileid INTEGER;

			if (m_profileid == null) {
			 	stmt.setNull(2, Types.INTEGER);
			}
			else {
			 	stmt.setInt(2, m_profileid.intValue());
			}
			//  Bind lastUpdated TIMESTAMP;

			if (m_lastUpdated == null) {
			 	stmt.setNull(3, Types.TIMESTAMP);
			}
			else {
			 	stmt.setTimestamp(3, m_lastUpdated);
			}
			//  Bind origin INTEGER;

			if (m_origin == null) {
			 	stmt.setNull(4, Types.INTEGER);
			}
			else {
			 	stmt.setInt(4, m_origin.intValue());
			}
			stmt.executeUpdate();
			stmt.close();
			valid = true;
			dirty = false;
			// After the insert, the key just written becomes the one post will look for.
			org_m_ipaddress = m_ipaddress;
			org_m_profileid = m_profileid;
		}
		catch (SQLException e) {
			throw sneakyThrow(e);
		}
		finally {
			try {
				if ( stmt != null ) stmt.close();
			}
			catch (SQLException e) {
			}
		}
		return true;
	}

	/**
	 * Inserts a row into the table.
	 * @param ipaddress ipaddress, VARCHAR, key.
	 * @param profileid profileid, INTEGER, key.
	 * @param lastUpdated lastUpdated, TIMESTAMP.
	 * @param origin origin, INTEGER.
	 * @return true if the insert succeeds.
	 */
	@lombok.SneakyThrows
	public boolean insert(String ipaddress, Integer profileid, Timestamp lastUpdated, Integer origin)
	{
		// The fields are set directly rather than through the setters, so dirty is not raised
		// here, and insert then clears it.
		this.m_ipaddress = ipaddress;
		this.m_profileid = profileid;
		this.m_lastUpdated = lastUpdated;
		this.m_origin = origin;
		return insert();

	}

	/**
	 * Updates a row in the table.
	 * The row is located by the original primary key values.
	 */
	public boolean post() throws SQLException {
		if ( readOnly ) return false;
		PreparedStatement stmt = null;

		if ( dbConn == null ) return false;

		//  Generate update if needed
		if ( updateSQLString == null ) {
			StringBuffer s = new StringBuffer(512);
			s.append("UPDATE whitelistedip ");
			s.append(" set ipaddress = ?, profileid = ?, lastUpdated = ?, origin = ? ");
			s.append(" where  ipaddress = ? and profileid = ?  ");

			updateSQLString = s.toString();
		}

		try {
			stmt = dbConn.prepareStatement(updateSQLString);
			//  Bind ipaddress VARCHAR;

			if (m_ipaddress == null) {
				stmt.setNull(1, Types.CHAR);
			}
			else {
				stmt.setString(1, m_ipaddress);
			}
			//  Bind profileid INTEGER;

			if (m_profileid == null) {
				stmt.setNull(2, Types.INTEGER);
			}
			else {
				stmt.setInt(2, m_profileid.intValue());
			}
			//  Bind lastUpdated TIMESTAMP;

			if (m_lastUpdated == null) {
				stmt.setNull(3, Types.TIMESTAMP);
			}
			else {
				stmt.setTimestamp(3, m_lastUpdated);
			}
			//  Bind origin INTEGER;

			if (m_origin == null) {
				stmt.setNull(4, Types.INTEGER);
			}
			else {
				stmt.setInt(4, m_origin.intValue());
			}
			//  Bind ipaddress VARCHAR;

			if (org_m_ipaddress == null) {
				stmt.setNull(5, Types.CHAR);
			}
			else {
				// The where clause uses the org_ copies. Example: a row fetched with profileid 5,
				// then setM_profileid(7), gives an update that matches profileid 5 and writes 7.
				stmt.setString(5, org_m_ipaddress);
			}
			//  Bind profileid INTEGER;

			if (org_m_profileid == null) {
				stmt.setNull(6, Types.INTEGER);
			}
			else {
				stmt.setInt(6, org_m_profileid.intValue());
			}

			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e) {
			throw sneakyThrow(e);
		}
		finally {
			try {
				if ( stmt != null ) stmt.close();
			}
			catch (SQLException e) {
			}
		}
		// The key just written becomes the reference for the next post.
		org_m_ipaddress = m_ipaddress;
		org_m_profileid = m_profileid;
		valid = true;
		dirty = false;
		return true;
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so a checked SQLException leaves the
		// method without a throws clause.
		throw (T) thrown;
	}

}
