/*
 * Maps one row of the customfilter table, keyed by className and profileid, onto an object that
 * can load, insert, update and delete that row over a JDBC connection. Setters change only memory
 * and set the dirty flag. fetchByPk (through fillFromResultSet), insert and post clear the flag
 * and record the stored key in the org_ fields. post matches its row by that recorded key, so a
 * key changed through the setters is written over the row it was read or saved under. Each SQL
 * string is built on first use and cached in the instance. Without a connection, all four database
 * methods return false.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import lombok.SneakyThrows;

/**
 *  Use to delete, insert, update &amp;/or retrieve records from the customfilter table.
 */
public class DaoCustomfilter {
	
	/**
	 * Connection used by every statement; when it is null, each database method returns false
	 * before building any SQL.
	 */
	protected Connection dbConn;
	/**
	 * Set by each setter and cleared by setClean, by any fetchByPk that gets past its early
	 * checks, and by a successful insert or post; none of the database methods read it.
	 */
	protected boolean    dirty;
	/**
	 * True after fetchByPk found a row or insert or post ran; false after delete or after a fetch
	 * that failed or matched nothing.
	 */
	protected boolean    valid;
	/**
	 * When true, delete, fetchByPk, insert and post return false at once without touching the
	 * database.
	 */
	protected boolean    readOnly;
	/**
	 * Statement texts are built on first use by the method that needs them and reused for later
	 * calls on this instance.
	 */
	protected String     selectSQLString = null,
	                     insertSQLString = null,
	                     updateSQLString = null,
	                     deleteSQLString = null;
	protected Connection dbConnection    = null;

	protected String m_className;
	/**
	 * Key the row was last read or saved under; post binds it in its where clause so that a key
	 * edited through the setters still finds the stored row.
	 */
	protected String org_m_className;
	protected Integer m_profileid;
	protected Integer org_m_profileid;
	protected Integer m_weight;
	protected String m_enabled;
	protected Timestamp m_lastUpdated;
	protected Integer m_origin;

	public DaoCustomfilter(Connection conn) {
		dbConn   = conn;
		readOnly = false;
		dirty    = false;
		valid    = false;
	}

	// Without a connection the object is read-only
	public DaoCustomfilter() {
		dbConn   = null;
		readOnly = true;
		dirty    = false;
		valid    = false;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isValid() {
		return valid;
	}

	public String getM_className() {
		return m_className;
	}

	public Integer getM_profileid() {
		return m_profileid;
	}

	public Integer getM_weight() {
		return m_weight;
	}

	public String getM_enabled() {
		return m_enabled;
	}

	public Timestamp getM_lastUpdated() {
		return m_lastUpdated;
	}

	public Integer getM_origin() {
		return m_origin;
	}

	public void setClean() {
		dirty = false;
	}

	public void setM_className(String m_className) {
		this.m_className = m_className;
		dirty = true;
	}

	public void setM_profileid(Integer m_profileid) {
		this.m_profileid = m_profileid;
		dirty = true;
	}

	public void setM_weight(Integer m_weight) {
		this.m_weight = m_weight;
		dirty = true;
	}

	public void setM_enabled(String m_enabled) {
		this.m_enabled = m_enabled;
		dirty = true;
	}

	public void setM_lastUpdated(Timestamp m_lastUpdated) {
		this.m_lastUpdated = m_lastUpdated;
		dirty = true;
	}

	public void setM_origin(Integer m_origin) {
		this.m_origin = m_origin;
		dirty = true;
	}

	/**
	 * Deletes the row by its key and marks the object invalid. It returns true once the statement
	 * runs, and an SQLException escapes unchecked through Lombok's SneakyThrows.
	 */
	@SneakyThrows
	public boolean delete() {
		if(readOnly)
			return false;
		PreparedStatement ps = null;

		// Check if we have a connection...
		if(dbConn == null) return false;
		if(deleteSQLString == null) {
			StringBuffer sqlBuf = new StringBuffer(512);
			sqlBuf.append("DELETE from customfilter ");
			sqlBuf.append(" where  className = ? and profileid = ?  ");
			deleteSQLString = sqlBuf.toString();
		}

		try {
			// Bind the parameters....
					ps = dbConn.prepareStatement(deleteSQLString);
			// A row that was read or saved is deleted by the key it was read or saved under, as
			// update does; a row built with the setters alone, by the key it holds.
			String className = org_m_className != null ? org_m_className : m_className;
			Integer profileid = org_m_profileid != null ? org_m_profileid : m_profileid;
			if (className == null)
				ps.setNull(1, java.sql.Types.VARCHAR);
			else
				ps.setString(1, className);
			if (profileid == null)
				ps.setNull(2, java.sql.Types.INTEGER);
			else
				ps.setInt(2, profileid.intValue());
			// Execute the statement...
			ps.executeUpdate();
			// Closing here and again in finally is harmless, because JDBC gives close on an
			// already closed statement no effect.
			ps.close();
			// The fields keep their values after the delete; only valid changes, so insert could
			// write the same values back as a new row.
			valid = false;
		} catch(SQLException e) {
			throw e;
		} finally {
			try {
				if (ps != null) ps.close();
			} catch(SQLException e) {}
		}
		return true;
	}

	/**
	 *  Use to retrieve a record from the customfilter table
	 *  by its primary key field(s).
	 *
	    param className   <pk field> to use as part of the primary key  (method parameter)
	    param profileid   <pk field> to use as part of the primary key  (method parameter)
	    return            True if the row was retrieved; False otherwise
	    throws            SQLException
	 */
	public boolean fetchByPk(String className, Integer profileid) throws SQLException {
		// A read-only instance returns false here, before valid and dirty are touched.
		if(readOnly)
			return false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean retval = false;
		// Check if we have a connection...
		if(dbConn == null) return false;
		if(selectSQLString == null) {
			StringBuffer sqlBuf = new StringBuffer(512);
			sqlBuf.append("Select className, profileid, weight, enabled, lastUpdated, origin");
			sqlBuf.append(" from customfilter");
			sqlBuf.append(" where  className = ? and profileid = ? ");
			selectSQLString = sqlBuf.toString();
		}

		try {
			ps = dbConn.prepareStatement(selectSQLString);
			if (className == null)
				ps.setNull(1, java.sql.Types.VARCHAR);
			else
				ps.setString(1, className);
			if (profileid == null)
				ps.setNull(2, java.sql.Types.INTEGER);
			else
				ps.setInt(2, profileid.intValue());
			rs = ps.executeQuery();
			// The body breaks after the first row, so at most one row is copied into the fields.
			while (rs.next()) {
				fillFromResultSet(rs);
				retval = true;
				break;
			}
		} catch(SQLException e) {
			// On a failed query the object is marked neither valid nor dirty before the exception
			// is rethrown; the fields keep whatever they held.
			valid = false;
			dirty = false;
			throw e;
		} finally {
			try {
				if(rs != null) rs.close();
				if(ps != null) ps.close();
			} catch(SQLException e) {
				// Just catch
			}
		}
		// With no matching row the fields stay unchanged but valid becomes false; in both cases
		// dirty is cleared.
		valid = retval;
		dirty = false;
		return retval;
	}


	@SneakyThrows
	public void fillFromResultSet(ResultSet rs)  {
		// Columns are read by name, so the result set must carry all six columns under these
		// labels.
		this.m_className = rs.getString("className");
		this.org_m_className = this.m_className;
		// getInt returns 0 for SQL NULL, so profileid, weight and origin are never null after a
		// read, while the String and Timestamp columns can be.
		this.m_profileid = new Integer(rs.getInt("profileid"));
		this.org_m_profileid = this.m_profileid;
		this.m_weight = new Integer(rs.getInt("weight"));
		this.m_enabled = rs.getString("enabled");
		this.m_lastUpdated = rs.getTimestamp("lastUpdated");
		this.m_origin = new Integer(rs.getInt("origin"));

		return;
	}
	
	/**
	 *  Use to insert the current field values as a record into the customfilter table.
	 *
	    return              True if the record was inserted; False otherwise  
	 */
	@SneakyThrows
	public boolean insert() {
		// Writes all six fields as a new row; a null field is bound as SQL NULL of its column
		// type.
		if(readOnly)
			return false;
		PreparedStatement ps = null;
		// Check if we have a connection...
		if(dbConn == null) return false;
		try {
			// Create the statement and execute the record...
			if(this.insertSQLString == null) {
				StringBuffer sqlBuf = new StringBuffer(512);
				sqlBuf.append("INSERT INTO customfilter ");
				sqlBuf.append(" (className, profileid, weight, enabled, lastUpdated, origin) ");
				sqlBuf.append(" values(?, ?, ?, ?, ?, ?) ");
				insertSQLString = sqlBuf.toString();
			}

			ps = dbConn.prepareStatement(insertSQLString);

			if (m_className == null)
				ps.setNull(1, java.sql.Types.VARCHAR);
			else
				ps.setString(1, m_className);
			if (m_profileid == null)
				ps.setNull(2, java.sql.Types.INTEGER);
			else
				ps.setInt(2, m_profileid.intValue());
			if (m_weight == null)
				ps.setNull(3, java.sql.Types.INTEGER);
			else
				ps.setInt(3, m_weight.intValue());
			if (m_enabled == null)
				ps.setNull(4, java.sql.Types.CHAR);
			else
				ps.setString(4, m_enabled);
			if (m_lastUpdated == null)
				ps.setNull(5, java.sql.Types.TIMESTAMP);
			else
				ps.setTimestamp(5, m_lastUpdated);
			if (m_origin == null)
				ps.setNull(6, java.sql.Types.INTEGER);
			else
				ps.setInt(6, m_origin.intValue());
			ps.executeUpdate();
			ps.close();
			// After the row is stored, its key becomes the one post will match. For example,
			// inserting ("A", 1), then setting className to "B" and calling post, updates the row
			// keyed "A", 1 so that its className becomes "B".
			valid = true; dirty = false;
			org_m_className = m_className;
			org_m_profileid = m_profileid;
		} catch(SQLException e) {
			throw e;
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {}
		}
		return true;
	}

	/**
	 * Copies the six values without setting dirty, then stores them through insert(). If that
	 * returns false (read-only or no connection), the fields still hold the new values.
	 */
	public boolean insert(String m_className, Integer m_profileid, Integer m_weight, String m_enabled, Timestamp m_lastUpdated, Integer m_origin) {
		this.m_className = m_className;
		this.m_profileid = m_profileid;
		this.m_weight = m_weight;
		this.m_enabled = m_enabled;
		this.m_lastUpdated = m_lastUpdated;
		this.m_origin = m_origin;
		return insert();
	}

	/**
	 * Overwrites all six columns of the row found by the recorded key with the current fields,
	 * then makes the current key the recorded one.
	 */
	@SneakyThrows
	public boolean post() {
		if(readOnly)
			return false;
		PreparedStatement ps = null;
		// Check if we have a connection...
		if(dbConn == null) return false;
		if(updateSQLString == null) {
			StringBuffer sqlBuf = new StringBuffer(512);
			sqlBuf.append("UPDATE customfilter ");
			sqlBuf.append(" set className = ?, profileid = ?, weight = ?, enabled = ?, lastUpdated = ?, origin = ? ");
			sqlBuf.append(" where  className = ? and profileid = ?  ");
			updateSQLString = sqlBuf.toString();
		}

		try {
			ps = dbConn.prepareStatement(updateSQLString);
			if (m_className == null)
				ps.setNull(1, java.sql.Types.VARCHAR);
			else
				ps.setString(1, m_className);
			if (m_profileid == null)
				ps.setNull(2, java.sql.Types.INTEGER);
			else
				ps.setInt(2, m_profileid.intValue());
			if (m_weight == null)
				ps.setNull(3, java.sql.Types.INTEGER);
			else
				ps.setInt(3, m_weight.intValue());
			if (m_enabled == null)
				ps.setNull(4, java.sql.Types.CHAR);
			else
				ps.setString(4, m_enabled);
			if (m_lastUpdated == null)
				ps.setNull(5, java.sql.Types.TIMESTAMP);
			else
				ps.setTimestamp(5, m_lastUpdated);
			if (m_origin == null)
				ps.setNull(6, java.sql.Types.INTEGER);
			else
				ps.setInt(6, m_origin.intValue());
			// The where clause matches the originally loaded key
			if (org_m_className == null)
				ps.setNull(7, java.sql.Types.VARCHAR);
			else
				ps.setString(7, org_m_className);
			if (org_m_profileid == null)
				ps.setNull(8, java.sql.Types.INTEGER);
			else
				ps.setInt(8, org_m_profileid.intValue());
			ps.executeUpdate();
			ps.close();
		} catch(SQLException e) {
			throw e;
		} finally {
			try {
				if (ps != null) ps.close();
			} catch (SQLException e) {}
		}
		// Reached only when executeUpdate did not throw, so after a failure the old key stays
		// recorded and a retry targets the same row.
		org_m_className = m_className;
		org_m_profileid = m_profileid;
		valid = true; dirty = false;
		return true;
	}
}
