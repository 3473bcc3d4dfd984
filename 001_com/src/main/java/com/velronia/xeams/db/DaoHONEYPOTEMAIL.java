/*
 * Deletes, reads and inserts HONEYPOTEMAIL rows keyed by the integer HIP over a caller-supplied
 * JDBC connection. load fetches one row by HIP and hands it to populate, which fills the fields
 * and records org_HIP. insert lets the database assign HIP inside its own transaction, reads the
 * new key back and stores it in both HIP and org_HIP. delete removes the row by org_HIP when that
 * is set, otherwise by HIP. With the no-arg constructor, delete, load and insert return false at
 * once; populate still works.
 */
package com.velronia.xeams.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DaoHONEYPOTEMAIL extends VOHONEYPOTEMAIL {

	/**
	 * Internal APIs
	 */
	protected java.sql.Connection dbConn;
	protected boolean valid;
	protected boolean readOnly;
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;

	public DaoHONEYPOTEMAIL(java.sql.Connection dbConn) {
		this.dbConn = dbConn;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	public DaoHONEYPOTEMAIL() {
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

	/**
	 * Returns true whenever the statement ran, even if no row matched. It clears valid but leaves
	 * every field, including org_HIP, as it was.
	 */
	public final boolean delete() throws java.sql.SQLException {
		if (readOnly) return false;
		java.sql.PreparedStatement statement = null;
		if (dbConn == null) return false;
		if (deleteSQLString == null) {
			StringBuffer sb = new StringBuffer(512);
			sb.append("DELETE from HONEYPOTEMAIL ");
			sb.append(" where  HIP = ?  ");
			deleteSQLString = sb.toString();
		}
		try {
			statement = dbConn.prepareStatement(deleteSQLString);
			// A row that was read or saved is deleted by the key it was read or saved under; a row
			// built with the setters alone, by the key it holds.
			Integer hip = org_HIP != null ? org_HIP : HIP;
			if (hip == null)
				statement.setNull(1, Types.INTEGER);
			else
				statement.setInt(1, hip);
			statement.executeUpdate();
			statement.close();
			valid = false;
		} catch (java.sql.SQLException se) {
			throw se;
		} finally {
			try { if ( statement != null) statement.close(); } catch (java.sql.SQLException e){}
		}
		return true;
	}

	/**
	 * Returns true only if a row with this HIP exists; a null hip binds SQL NULL and so matches
	 * nothing. valid becomes true even when no row matched.
	 */
	public final boolean load (Integer hip) throws java.sql.SQLException {
		if (readOnly) return false;
		java.sql.PreparedStatement statement = null;
		java.sql.ResultSet resultSet = null;
		boolean result = false;
		if (dbConn == null) return false;
		if (selectSQLString == null) {
			StringBuffer sb = new StringBuffer(512);
			sb.append("Select HIP, EMAIL, DATEADDED, PROFILEID");
			sb.append(" from HONEYPOTEMAIL");
			sb.append(" where  HIP = ? ");
			selectSQLString = sb.toString();
		}
		try {
			statement = dbConn.prepareStatement(selectSQLString);
			if (hip == null)
				statement.setNull(1, Types.INTEGER);
			else
				statement.setInt(1, hip);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				populate(resultSet);
				result = true;
			}
		} catch (java.sql.SQLException se) {
			valid = false;
			dirty = false;
			throw se;
		} finally {
			try { if (resultSet != null) resultSet.close(); } catch(java.sql.SQLException e){}
			try { if (statement != null) statement.close(); } catch(java.sql.SQLException e){}
		}
		valid = true;
		dirty = false;
		return result;
	}

	/**
	 * Public so a caller can fill an object from its own query; the result set must already be on
	 * a row and include the HIP, EMAIL, DATEADDED and PROFILEID columns. getInt turns a NULL into
	 * 0. It does not change valid or dirty.
	 */
	public final void populate(ResultSet resultSet) throws SQLException {
		HIP = new Integer(resultSet.getInt("HIP"));
		org_HIP = HIP;
		EMAIL = resultSet.getString("EMAIL");
		DATEADDED = resultSet.getTimestamp("DATEADDED");
		PROFILEID = new Integer(resultSet.getInt("PROFILEID"));
	}

	/**
	 * HIP is left out of the column list because the database generates it. Autocommit is switched
	 * off for the insert and turned back on after the commit or the rollback, so the connection
	 * always ends in autocommit mode whatever it was before.
	 */
	public final boolean insert() throws java.sql.SQLException {
		if (readOnly) return false;
		java.sql.PreparedStatement statement = null;
        if (dbConn == null) return false;
		try {
			dbConn.setAutoCommit(false);
			if (insertSQLString == null) {
				StringBuffer sb = new StringBuffer(512);
				sb.append("INSERT INTO HONEYPOTEMAIL ");
				sb.append(" (EMAIL, DATEADDED, PROFILEID) ");
				sb.append(" values(?, ?, ?) ");
				insertSQLString = sb.toString();
			}
			statement = dbConn.prepareStatement(insertSQLString, Statement.RETURN_GENERATED_KEYS);
			if (EMAIL == null)
				statement.setNull(1, Types.VARCHAR);
			else
				statement.setString(1, EMAIL);
			if (DATEADDED == null)
				statement.setNull(2, Types.TIMESTAMP);
			else
				statement.setTimestamp(2, DATEADDED);
			if (PROFILEID == null)
				statement.setNull(3, Types.INTEGER);
			else
				statement.setInt(3, PROFILEID);
			statement.executeUpdate();
			valid = true;
			dirty = false;
			// read back the key generated for the new row
			ResultSet rs = statement.getGeneratedKeys();
			// If the driver returns no generated key, HIP keeps its earlier value, and org_HIP is
			// set to that value.
			if(rs.next()) {
				HIP = new Integer(rs.getInt(1));
			}
			rs.close();
			statement.close();

			org_HIP = HIP;
		    dbConn.commit();
            dbConn.setAutoCommit(true);
		} catch (java.sql.SQLException se) {
            // Undo the partial insert and restore autocommit before the exception propagates.
            dbConn.rollback();
            dbConn.setAutoCommit(true);
			throw se;
		} finally {
			try { if (statement != null) statement.close(); } catch (java.sql.SQLException e){}
		}
		return true;
	}
}
