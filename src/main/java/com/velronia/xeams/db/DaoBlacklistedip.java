/*
 * Maps one blacklistedip row, keyed by ipaddress and profileid, onto fields and saves it with
 * prepared statements. Fields are loaded by fillFromResultSet, through fetchByPk or a caller's own
 * query, or set through the setters and the four-argument insert. insert, post and delete write
 * them back. The org_ fields hold the key the row was last read or saved under, which post and
 * delete use to locate the stored row after the key fields change. The SQL texts are built on
 * first use and cached per instance.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DaoBlacklistedip {
	/**
	 * Each is assembled once by the first method needing it, then reused.
	 */
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;

	protected Connection dbConn = null;
	protected Connection dbConnection = null;
	/**
	 * True only for the no-argument constructor, on which each database method returns false.
	 */
	protected boolean readOnly;
	/**
	 * Raised by any setter; cleared by setClean and by a successful fetchByPk, insert or post.
	 */
	protected boolean dirty;
	/**
	 * True after an error-free fetchByPk, an insert or a post; false after delete or a failed
	 * fetchByPk.
	 */
	protected boolean valid;

	protected String m_ipaddress;
	protected String org_m_ipaddress;// original value of the primary key
	protected Integer m_profileid;
	protected Integer org_m_profileid;// original value of the primary key
	protected java.sql.Timestamp m_lastUpdated;
	protected Integer m_origin;

	// Constructors
	public DaoBlacklistedip(java.sql.Connection JdbcConnection) {
		dbConn = JdbcConnection;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	public DaoBlacklistedip() {
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

	// Utility methods
	public boolean isDirty() {
		return (dirty);
	}

	public boolean isValid() {
		return (valid);
	}

	// getters
	public String getM_ipaddress() {
		return m_ipaddress;
	}

	public Integer getM_profileid() {
		return m_profileid;
	}

	public java.sql.Timestamp getM_lastUpdated() {
		return m_lastUpdated;
	}

	public Integer getM_origin() {
		return m_origin;
	}

	// setters
	public void setClean() {
		dirty = false;
	}

	public void setM_ipaddress(String v) {
		m_ipaddress = v;
		dirty = true;
	}

	public void setM_profileid(Integer v) {
		m_profileid = v;
		dirty = true;
	}

	public void setM_lastUpdated(java.sql.Timestamp v) {
		m_lastUpdated = v;
		dirty = true;
	}

	public void setM_origin(Integer v) {
		m_origin = v;
		dirty = true;
	}

	// CRUD operations
	public boolean delete() {
		// Returns true once the statement executes, whatever the number of deleted rows. A
		// SQLException leaves unchecked through rethrow.
		if (readOnly)
			return false;

		PreparedStatement statement = null;

		if (dbConn == null) {
			return false;
		}

		if (deleteSQLString == null) {
			StringBuffer sqlBuffer = new StringBuffer(512);
			sqlBuffer.append("DELETE from blacklistedip ");
			// A null key is bound as SQL NULL, and "= NULL" matches no row.
			sqlBuffer.append(" where  ipaddress = ? and profileid = ?  ");
			deleteSQLString = sqlBuffer.toString();
		}

		try {
			statement = dbConn.prepareStatement(deleteSQLString);
			// A row that was read or saved is deleted by the key it was read or saved under, as
			// update does; a row built with the setters alone, by the key it holds.
			String ipaddress = org_m_ipaddress != null ? org_m_ipaddress : m_ipaddress;
			Integer profileid = org_m_profileid != null ? org_m_profileid : m_profileid;
			if (ipaddress == null) {
				statement.setNull(1, Types.CHAR);
			} else {
				statement.setString(1, ipaddress);
			}
			if (profileid == null) {
				statement.setNull(2, Types.INTEGER);
			} else {
				statement.setInt(2, profileid.intValue());
			}

			statement.executeUpdate();
			statement.close();
			// The field values remain; only valid is reset.
			valid = false;
		} catch (SQLException sqlException) {
			throw rethrow(sqlException);
		} finally {
			try {
				if (statement != null)
					statement.close();
			} catch (SQLException e) {
			}
		}

		return true;
	}

	/**
	 * Declares SQLException and rethrows it directly after clearing valid and dirty. It returns
	 * true only when a row is found. With no match the fields stay as they were and false is
	 * returned, though valid becomes true either way.
	 */
	public boolean fetchByPk(String ipaddress, Integer profileid)
			throws SQLException {
		if (readOnly)
			return false;

		PreparedStatement statement = null;
		ResultSet resultSet = null;
		boolean success = false;

		if (dbConn == null) {
			return false;
		}

		if (selectSQLString == null) {
			StringBuffer sqlBuffer = new StringBuffer(512);
			sqlBuffer.append("Select ipaddress, profileid, lastUpdated, origin");
			sqlBuffer.append(" from blacklistedip");
			sqlBuffer.append(" where  ipaddress = ? and profileid = ? ");
			selectSQLString = sqlBuffer.toString();
		}

		try {
			statement = dbConn.prepareStatement(selectSQLString);
			if (ipaddress == null) {
				// A null address is bound as SQL NULL with the CHAR type, as in the other
				// statements here.
				statement.setNull(1, Types.CHAR);
			} else {
				statement.setString(1, ipaddress);
			}
			if (profileid == null) {
				statement.setNull(2, Types.INTEGER);
			} else {
				statement.setInt(2, profileid.intValue());
			}

			resultSet = statement.executeQuery();
			// Reads only the first row that matches.
			if (resultSet.next()) {
				fillFromResultSet(resultSet);
				success = true;
			}
		} catch (SQLException sqlException) {
			valid = false;
			dirty = false;
			throw sqlException;
		} finally {
			try {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
			} catch (SQLException e) {
			}
		}

		valid = true;
		dirty = false;

		return success;
	}

	/**
	 * Reads columns by name and copies the key into the org_ fields so later post and delete find
	 * this row. Because getInt yields 0 for SQL NULL, profileid and origin are never null after
	 * this.
	 */
	public void fillFromResultSet(ResultSet resultSet) {
		try {
			m_ipaddress = resultSet.getString("ipaddress");
			org_m_ipaddress = m_ipaddress;
			m_profileid = new Integer(resultSet.getInt("profileid"));
			// A distinct Integer with m_profileid's value.
			org_m_profileid = new Integer(m_profileid.intValue());
			m_lastUpdated = resultSet.getTimestamp("lastUpdated");
			m_origin = new Integer(resultSet.getInt("origin"));
		} catch (SQLException sqlException) {
			throw rethrow(sqlException);
		}

	}

	/**
	 * Writes the four fields, binding SQL NULL of each column's type for null fields. After
	 * success the current key is remembered as the stored key.
	 */
	public boolean insert() {
		if (readOnly)
			return false;

		PreparedStatement statement = null;

		if (dbConn == null) {
			return false;
		}

		try {
			if (insertSQLString == null) {
				StringBuffer sqlBuffer = new StringBuffer(512);
				sqlBuffer.append("INSERT INTO blacklistedip ");
				sqlBuffer
						.append(" (ipaddress, profileid, lastUpdated, origin) ");
				sqlBuffer.append(" values(?, ?, ?, ?) ");
				insertSQLString = sqlBuffer.toString();
			}

			statement = dbConn.prepareStatement(insertSQLString);
			if (m_ipaddress == null) {
				statement.setNull(1, Types.CHAR);
			} else {
				statement.setString(1, m_ipaddress);
			}
			if (m_profileid == null) {
				statement.setNull(2, Types.INTEGER);
			} else {
				statement.setInt(2, m_profileid.intValue());
			}
			if (m_lastUpdated == null) {
				statement.setNull(3, Types.TIMESTAMP);
			} else {
				statement.setTimestamp(3, m_lastUpdated);
			}
			if (m_origin == null) {
				statement.setNull(4, Types.INTEGER);
			} else {
				statement.setInt(4, m_origin.intValue());
			}

			statement.executeUpdate();
			statement.close();
			valid = true;
			dirty = false;
			// the primary keys must hold the original values
			org_m_ipaddress = m_ipaddress;
			org_m_profileid = m_profileid;

		} catch (SQLException sqlException) {
			throw rethrow(sqlException);
		} finally {
			try {
				if (statement != null)
					statement.close();
			} catch (SQLException e) {
			}
		}

		return true;
	}

	/**
	 * Fills the fields without setting dirty, then calls insert(), which leaves dirty cleared on
	 * success.
	 */
	public boolean insert(String ipaddress, Integer profileid,
			java.sql.Timestamp lastUpdated, Integer origin) {
		m_ipaddress = ipaddress;
		m_profileid = profileid;
		m_lastUpdated = lastUpdated;
		m_origin = origin;
		return (insert());
	}

	public boolean post() {
		if (readOnly)
			return false;

		PreparedStatement statement = null;

		if (dbConn == null) {
			return false;
		}

		if (updateSQLString == null) {
			StringBuffer sqlBuffer = new StringBuffer(512);
			sqlBuffer.append("UPDATE blacklistedip ");
			sqlBuffer
					.append(" set ipaddress = ?, profileid = ?, lastUpdated = ?, origin = ? ");
			sqlBuffer
					.append(" where  ipaddress = ? and profileid = ?  ");
			updateSQLString = sqlBuffer.toString();
		}

		try {
			statement = dbConn.prepareStatement(updateSQLString);
			if (m_ipaddress == null) {
				statement.setNull(1, Types.CHAR);
			} else {
				statement.setString(1, m_ipaddress);
			}
			if (m_profileid == null) {
				statement.setNull(2, Types.INTEGER);
			} else {
				statement.setInt(2, m_profileid.intValue());
			}
			if (m_lastUpdated == null) {
				statement.setNull(3, Types.TIMESTAMP);
			} else {
				statement.setTimestamp(3, m_lastUpdated);
			}
			if (m_origin == null) {
				statement.setNull(4, Types.INTEGER);
			} else {
				statement.setInt(4, m_origin.intValue());
			}
			// With no prior fetch or insert the stored key is null, so the WHERE finds no row and
			// nothing is updated.
			if (org_m_ipaddress == null) {
				statement.setNull(5, Types.CHAR);
			} else {
				statement.setString(5, org_m_ipaddress);
			}
			if (org_m_profileid == null) {
				statement.setNull(6, Types.INTEGER);
			} else {
				statement.setInt(6, org_m_profileid.intValue());
			}

			statement.executeUpdate();
			statement.close();

		} catch (SQLException sqlException) {
			throw rethrow(sqlException);
		} finally {
			try {
				if (statement != null)
					statement.close();
			} catch (SQLException e) {
			}
		}
		// replace the primary keys with the current values
		org_m_ipaddress = m_ipaddress;
		org_m_profileid = m_profileid;
		valid = true;
		dirty = false;

		return true;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// With T inferred as RuntimeException and the cast erased, the checked exception escapes
		// undeclared; callers write "throw rethrow(e)" so the compiler treats the branch as
		// finished.
		throw (T) thrown;
	}
}
