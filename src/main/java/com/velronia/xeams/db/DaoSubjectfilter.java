/*
 * Maps one row of the subjectfilter table, keyed by value and profileid, onto an object with
 * getters and setters, and issues the SELECT, INSERT, UPDATE and DELETE for that row. The org_
 * fields keep the key the row was last fetched, inserted or posted under; post and delete bind
 * that key in their where clause and fall back to the current key when no original is held.
 * Statement text is built lazily and cached per instance. The dirty flag records setter changes
 * not yet written, and valid records whether the fields match a stored row.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import lombok.SneakyThrows;

/**
 *
 * Data access class
 * This class is responsible for performing various DB operations targeted at
 * a specific table. Each public method translates to a SQL statement. Methods
 * that retrieve the data from the DB have get/set methods to access individual
 * fields in that object.
 *
 * HOW TO USE
 *    1. Set the fields
 *    2. Call one of the POST methods (insert, post, delete).
 *
 */

public class DaoSubjectfilter
{
	/**
	 * Connection every SQL method uses; a null one makes delete, fetchByPk, insert and post return
	 * false.
	 */
	protected Connection dbConn;

	/**
	 * Raised by each setter; cleared by setClean and by a successful fetchByPk, insert or post,
	 * and also by a fetchByPk that throws.
	 */
	protected boolean dirty;
	/**
	 * Set after insert, post, or a fetchByPk that finds a row; cleared by delete and by a
	 * fetchByPk that finds none or throws.
	 */
	protected boolean valid;
	/**
	 * Only the no-argument constructor sets this; while it holds, every database method returns
	 * false before preparing anything.
	 */
	protected boolean readOnly;

	/**
	 * Each stays null until its method first runs, then is reused for every later call on this
	 * instance.
	 */
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;

	protected Connection dbConnection = null;

	protected String     m_value;
	/**
	 * Original key value from the last fetch, insert or post; null on an object built only through
	 * setters.
	 */
	protected String     org_m_value;
	protected Integer    m_profileid;
	protected Integer    org_m_profileid;
	protected Integer    m_weight;
	protected String     m_matchCase;
	protected Integer    m_operator;
	protected Timestamp  m_lastUpdated;
	protected Integer    m_origin;

	/**
	 * Writable instance on the given connection; fields stay null until fetchByPk,
	 * fillFromResultSet or the setters fill them.
	 */
	public DaoSubjectfilter(
		Connection conn)
	{
		dbConn   = conn;
		readOnly = false;
		dirty    = false;
		valid    = false;
	}

	/**
	 * Connectionless read-only instance: it can carry field values, but every database method
	 * returns false.
	 */
	public DaoSubjectfilter()
	{
		dbConn   = null;
		readOnly = true;
		dirty    = false;
		valid    = false;
	}

	public boolean isDirty() { return dirty; }
	public boolean isValid() { return valid; }

	public String getM_value() { return m_value; }
	public Integer getM_profileid() { return m_profileid; }
	public Integer getM_weight() { return m_weight; }
	public String getM_matchCase() { return m_matchCase; }
	public Integer getM_operator() { return m_operator; }
	public Timestamp getM_lastUpdated() { return m_lastUpdated; }
	public Integer getM_origin() { return m_origin; }

	/**
	 * Resets dirty without any write, so isDirty can report false while setter changes remain
	 * unsaved.
	 */
	public void setClean() { dirty = false; }

	public void setM_value(String m_value)   { this.m_value = m_value; dirty = true; }
	public void setM_profileid(Integer m_profileid)   { this.m_profileid = m_profileid; dirty = true; }
	public void setM_weight(Integer m_weight)   { this.m_weight = m_weight; dirty = true; }
	public void setM_matchCase(String m_matchCase)   { this.m_matchCase = m_matchCase; dirty = true; }
	public void setM_operator(Integer m_operator)   { this.m_operator = m_operator; dirty = true; }
	public void setM_lastUpdated(Timestamp m_lastUpdated)   { this.m_lastUpdated = m_lastUpdated; dirty = true; }
	public void setM_origin(Integer m_origin)   { this.m_origin = m_origin; dirty = true; }

	/**
	 * delete rows matching the given PK
	 */
	@SneakyThrows
	public boolean delete() {

		// Read-only or unconnected instances return false rather than raising an error.
		if (readOnly) {
			return false;
		}

		PreparedStatement  dStat = null;

		if (dbConn == null) {
			return false;
		}

		if (deleteSQLString == null) {
			StringBuffer query = new StringBuffer(512);

			query.append("DELETE from subjectfilter ");
			query.append(" where ");
			query.append(" value = ?");
			query.append(" and ");
			query.append("profileid = ? ");
			query.append(" ");

			deleteSQLString = query.toString();

		}

		try {
			dStat = dbConn.prepareStatement(deleteSQLString);

			// A row that was read or saved is deleted by the key it was read or saved under, as
			// update does; a row built with the setters alone, by the key it holds.
			String value = org_m_value != null ? org_m_value : m_value;
			Integer profileid = org_m_profileid != null ? org_m_profileid : m_profileid;
			if (value == null) {
				dStat.setNull(1, java.sql.Types.VARCHAR);
			}
			else {
				dStat.setString(1, value);
			}

			if (profileid == null) {
				dStat.setNull(2, java.sql.Types.INTEGER);
			}
			else {
				dStat.setInt(2, profileid.intValue());
			}

			// The update count is ignored, so true is returned even when no row had the key;
			// SQLException propagates unchecked through @SneakyThrows.
			dStat.executeUpdate();

			// Also closed in finally; a second close is a no-op under JDBC and matters only when
			// executeUpdate threw.
			dStat.close();
			// Fields and org_ key are kept, so a following insert can recreate the deleted row.
			valid = false;
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (dStat != null) {
					dStat.close();
				}
			}
			catch (SQLException SQLE) {}
		}

		return true;

	}


	/**
	 * Fetch the record for a single PK from the DB and store in this object.
	 */
	public boolean fetchByPk(String m_value, Integer m_profileid) throws SQLException {

		// The arguments shadow the fields of the same name, so the lookup uses them, not the
		// object's current key.
		if (readOnly) {
			return false;
		}

		PreparedStatement  sStat = null;
		ResultSet          rs = null;
		boolean            returnVal = false;

		if (dbConn == null) {
			return false;
		}

		if (selectSQLString == null) {
			StringBuffer query = new StringBuffer(512);

			query.append("Select value, profileid, weight, matchCase, operator, lastUpdated, origin");
			query.append(" from subjectfilter");
			query.append(" where ");
			query.append(" value = ?");
			query.append(" and ");
			query.append("profileid = ? ");
			query.append(" ");

			selectSQLString = query.toString();
		}

		try {

			sStat = dbConn.prepareStatement(selectSQLString);

			// Example: fetchByPk("y", 7) binds "y" and 7; a null argument binds SQL NULL, which
			// matches no row under SQL equality.
			if (m_value == null) {
				sStat.setNull(1, java.sql.Types.VARCHAR);
			}
			else {
				sStat.setString(1, m_value);
			}

			if (m_profileid == null) {
				sStat.setNull(2, java.sql.Types.INTEGER);
			}
			else {
				sStat.setInt(2, m_profileid.intValue());
			}

			rs = sStat.executeQuery();

			// Only the first row is taken; with no match the fields keep their earlier values and
			// false is returned.
			if (rs.next()) {
				fillFromResultSet(rs);
				returnVal = true;
			}

		}
		catch (SQLException e) {
			// Flags are cleared before rethrowing, so the object does not count as loaded after a
			// failed read.
			dirty = false;
			valid = false;
			throw e;
		}
		finally {
			// Close everything
			try {
				if (rs != null) {
					rs.close();
				}
				if (sStat != null) {
					sStat.close();
				}
			}
			catch (SQLException SQLE) {}
		}

		// valid reflects whether a row was found; dirty is cleared either way, even when an
		// unmatched fetch left setter changes in the fields.
		valid = returnVal;
		dirty = false;

		return returnVal;

	}

	/**
	 * Store a row from a resultSet into this class.
	 */
	@SneakyThrows
	public void fillFromResultSet(ResultSet rs) {

		// Reads the seven columns by name and copies the key into the org_ fields, so post and
		// delete keep targeting this row after the key setters run.
		m_value = rs.getString("value");
		org_m_value = m_value;
		// getInt yields 0 for SQL NULL, so a null profileid, weight, operator or origin column
		// arrives here as 0.
		m_profileid = new Integer(rs.getInt("profileid"));
		org_m_profileid = m_profileid;
		m_weight = new Integer(rs.getInt("weight"));
		m_matchCase = rs.getString("matchCase");
		m_operator = new Integer(rs.getInt("operator"));
		m_lastUpdated = rs.getTimestamp("lastUpdated");
		m_origin = new Integer(rs.getInt("origin"));

	}



	/**
	 * Add values to this object and insert into DB
	 */
	@SneakyThrows
	public boolean insert() throws SQLException {

		if (readOnly) {
			return false;
		}

		PreparedStatement  iStat = null;

		if (dbConn == null) {
			return false;
		}

		try {

			if (insertSQLString == null) {
				StringBuffer query = new StringBuffer(512);

				query.append("INSERT INTO subjectfilter ");
				query.append(" (value, profileid, weight, matchCase, operator, lastUpdated, origin) ");
				query.append(" values(?, ?, ?, ?, ?, ?, ?) ");

				insertSQLString = query.toString();

			}

			iStat = dbConn.prepareStatement(insertSQLString);

			if (m_value == null) {
				iStat.setNull(1, java.sql.Types.VARCHAR);
			}
			else {
				iStat.setString(1, m_value);
			}

			if (m_profileid == null) {
				iStat.setNull(2, java.sql.Types.INTEGER);
			}
			else {
				iStat.setInt(2, m_profileid.intValue());
			}

			if (m_weight == null) {
				iStat.setNull(3, java.sql.Types.INTEGER);
			}
			else {
				iStat.setInt(3, m_weight.intValue());
			}

			if (m_matchCase == null) {
				iStat.setNull(4, java.sql.Types.CHAR);
			}
			else {
				iStat.setString(4, m_matchCase);
			}

			if (m_operator == null) {
				iStat.setNull(5, java.sql.Types.INTEGER);
			}
			else {
				iStat.setInt(5, m_operator.intValue());
			}

			if (m_lastUpdated == null) {
				iStat.setNull(6, java.sql.Types.TIMESTAMP);
			}
			else {
				iStat.setTimestamp(6, m_lastUpdated);
			}

			if (m_origin == null) {
				iStat.setNull(7, java.sql.Types.INTEGER);
			}
			else {
				iStat.setInt(7, m_origin.intValue());
			}

			iStat.executeUpdate();

			iStat.close();
			// Flags change only after executeUpdate returns; an exception leaves valid and dirty
			// untouched.
			valid = true;
			dirty = false;
			// The current key becomes the original, so a later post or delete reaches the row just
			// inserted.
			org_m_value = m_value;
			org_m_profileid = m_profileid;
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			// Close the statement
			try {
				if (iStat != null) {
					iStat.close();
				}
			}
			catch (SQLException SQLE) {}
		}

		return true;

	}


	/**
	 * Update the object with given values and insert it into the table
	 */
	@SneakyThrows
	public boolean insert(
		String     m_value,
		Integer    m_profileid,
		Integer    m_weight,
		String     m_matchCase,
		Integer    m_operator,
		Timestamp  m_lastUpdated,
		Integer    m_origin ) {

		// Direct assignment skips the setters, so dirty is not raised; the fields stay overwritten
		// even if insert returns false for a read-only or unconnected instance.
		this.m_value = m_value;
		this.m_profileid = m_profileid;
		this.m_weight = m_weight;
		this.m_matchCase = m_matchCase;
		this.m_operator = m_operator;
		this.m_lastUpdated = m_lastUpdated;
		this.m_origin = m_origin;

		return insert();
	}



	/**
	 * Write this object to the DB
	 */
	@SneakyThrows
	public boolean post() throws SQLException {

		// Rewrites all seven columns, key included, of the row found by the original key or,
		// failing that, the current one.
		if (readOnly) {
			return false;
		}

		PreparedStatement  uStat = null;

		if (dbConn == null) {
			return false;
		}

		if (updateSQLString == null) {
			StringBuffer query = new StringBuffer(512);

			query.append("UPDATE subjectfilter ");
			query.append(" set ");
			query.append("value = ?");
			query.append(", ");
			query.append("profileid = ?");
			query.append(", ");
			query.append("weight = ?");
			query.append(", ");
			query.append("matchCase = ?");
			query.append(", ");
			query.append("operator = ?");
			query.append(", ");
			query.append("lastUpdated = ?");
			query.append(", ");
			query.append("origin = ? ");
			query.append(" where ");
			query.append(" value = ?");
			query.append(" and ");
			query.append("profileid = ? ");
			query.append(" ");

			updateSQLString = query.toString();

		}

		try {
			uStat = dbConn.prepareStatement(updateSQLString);

			if (m_value == null) {
				uStat.setNull(1, java.sql.Types.VARCHAR);
			}
			else {
				uStat.setString(1, m_value);
			}

			if (m_profileid == null) {
				uStat.setNull(2, java.sql.Types.INTEGER);
			}
			else {
				uStat.setInt(2, m_profileid.intValue());
			}

			if (m_weight == null) {
				uStat.setNull(3, java.sql.Types.INTEGER);
			}
			else {
				uStat.setInt(3, m_weight.intValue());
			}

			if (m_matchCase == null) {
				uStat.setNull(4, java.sql.Types.CHAR);
			}
			else {
				uStat.setString(4, m_matchCase);
			}

			if (m_operator == null) {
				uStat.setNull(5, java.sql.Types.INTEGER);
			}
			else {
				uStat.setInt(5, m_operator.intValue());
			}

			if (m_lastUpdated == null) {
				uStat.setNull(6, java.sql.Types.TIMESTAMP);
			}
			else {
				uStat.setTimestamp(6, m_lastUpdated);
			}

			if (m_origin == null) {
				uStat.setNull(7, java.sql.Types.INTEGER);
			}
			else {
				uStat.setInt(7, m_origin.intValue());
			}

			// Each key part falls back on its own: with org_m_value null and m_value "b", "b" is
			// bound; SQL NULL is bound only when both are null.
			if (org_m_value == null && m_value == null) {
				uStat.setNull(8, java.sql.Types.VARCHAR);
			}
			else {
				uStat.setString(8, org_m_value != null ? org_m_value : m_value);
			}

			if (org_m_profileid == null && m_profileid == null) {
				uStat.setNull(9, java.sql.Types.INTEGER);
			}
			else {
				// Example: after fetchByPk("a", 3) and setM_profileid(4), this binds 3, so the row
				// stored under profileid 3 is moved to 4.
				uStat.setInt(9, (org_m_profileid != null ? org_m_profileid : m_profileid).intValue());
			}

			// The update count is not checked, so true is returned and valid set even when no row
			// matched.
			uStat.executeUpdate();

			uStat.close();
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			// Close the statement
			try {
				if (uStat != null) {
					uStat.close();
				}
			}
			catch (SQLException SQLE) {}
		}

		// Promoted only after a successful update, so the next post or delete targets the row
		// under its new key.
		org_m_value = m_value;
		org_m_profileid = m_profileid;

		valid = true;
		dirty = false;

		return true;

	}


}
