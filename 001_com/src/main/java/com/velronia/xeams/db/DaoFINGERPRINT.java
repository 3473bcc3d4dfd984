/*
 * Reads, inserts and updates one FINGERPRINT row through the JDBC connection passed to the
 * constructor. Rows are keyed by the four integers SUBJECT, ATTACHMENTS, HTML and BODY. load
 * copies a matching row into the fields, insert writes the fields as a new row, and update
 * rewrites the row found by the org_ key copies. Each successful load, insert or update sets those
 * copies to the current key, so an update may change the key itself. Each SQL text is built on
 * first use and cached per object. An object made with the no-arg constructor returns false from
 * every method without touching a database.
 */
package com.velronia.xeams.db;

import java.sql.Types;

public class DaoFINGERPRINT extends VOFINGERPRINT {

	/**
	 * Internal APIs
	 */
	protected java.sql.Connection dbConn;
	/**
	 * Set true after a successful load, insert or update, and false when load throws; no method
	 * here reads it.
	 */
	protected boolean valid;
	/**
	 * True only for objects made with the no-arg constructor; load, insert and update then return
	 * false at once.
	 */
	protected boolean readOnly;
	/**
	 * Each SQL string stays null until its method first runs, then is reused for every later call
	 * on this object.
	 */
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;

	/**
	 * Nothing in this class opens, commits or closes this connection, so its lifetime stays with
	 * the caller.
	 */
	public DaoFINGERPRINT(java.sql.Connection dbConn) {
		this.dbConn = dbConn;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	public DaoFINGERPRINT() {
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

	/**
	 * Each argument is bound as an INTEGER, with SQL NULL for a null argument. Under SQL rules "=
	 * NULL" matches nothing, so any null argument finds no row. Only the first matching row is
	 * read. Returns true only when a row was found; with no match the fields are left as they
	 * were, but valid still becomes true.
	 */
	public final boolean load (Integer subject, Integer attachments, Integer html, Integer body) throws java.sql.SQLException {
		if (readOnly) return false;
		java.sql.PreparedStatement statement = null;
		java.sql.ResultSet resultSet = null;
		boolean result = false;
		if (dbConn == null) return false;
		if (selectSQLString == null) {
			StringBuffer sb = new StringBuffer(512);
			sb.append("Select SUBJECT, ATTACHMENTS, HTML, BODY, DATEADDED, LASTMODIFIED, OCCURCOUNT, MAXSCORE, MINSCORE, AVGSCORE");
			sb.append(" from FINGERPRINT");
			sb.append(" where  SUBJECT = ? and ATTACHMENTS = ? and HTML = ? and BODY = ? ");
			selectSQLString = sb.toString();
		}
		try {
			statement = dbConn.prepareStatement(selectSQLString);
			if (subject == null)
				statement.setNull(1, Types.INTEGER);
			else
				statement.setInt(1, subject);
			if (attachments == null)
				statement.setNull(2, Types.INTEGER);
			else
				statement.setInt(2, attachments);
			if (html == null)
				statement.setNull(3, Types.INTEGER);
			else
				statement.setInt(3, html);
			if (body == null)
				statement.setNull(4, Types.INTEGER);
			else
				statement.setInt(4, body);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// getInt returns 0 for an SQL NULL, so a NULL integer column is loaded as 0, not
				// null; the timestamps below do keep null.
				SUBJECT = new Integer(resultSet.getInt("SUBJECT"));
				// Remembering the loaded key lets update find this row even after the key fields
				// have been changed with setters.
				org_SUBJECT = SUBJECT;
				ATTACHMENTS = new Integer(resultSet.getInt("ATTACHMENTS"));
				org_ATTACHMENTS = ATTACHMENTS;
				HTML = new Integer(resultSet.getInt("HTML"));
				org_HTML = HTML;
				BODY = new Integer(resultSet.getInt("BODY"));
				org_BODY = BODY;
				DATEADDED = resultSet.getTimestamp("DATEADDED");
				LASTMODIFIED = resultSet.getTimestamp("LASTMODIFIED");
				OCCURCOUNT = new Integer(resultSet.getInt("OCCURCOUNT"));
				MAXSCORE = new Integer(resultSet.getInt("MAXSCORE"));
				MINSCORE = new Integer(resultSet.getInt("MINSCORE"));
				AVGSCORE = new Integer(resultSet.getInt("AVGSCORE"));
				result = true;
			}
		} catch (java.sql.SQLException se) {
			// Mark the object as not valid and not dirty before rethrowing; the finally block
			// still closes the result set and statement.
			valid = false;
			dirty = false;
			throw se;
		} finally {
			try { if (resultSet != null) resultSet.close(); } catch(java.sql.SQLException e){}
			try { if (statement != null) statement.close(); } catch(java.sql.SQLException e){}
		}
		// Also reached when no row matched, so valid alone does not show that a row was found.
		valid = true;
		dirty = false;
		return result;
	}

	/**
	 * Writes all ten fields, each null as SQL NULL of the column's type. A failure such as a
	 * duplicate key comes out of executeUpdate as an SQLException, which leaves valid, dirty and
	 * the org_ keys unchanged. Runs under the connection's own commit mode.
	 */
	public final boolean insert() throws java.sql.SQLException {
		if (readOnly) return false;
		java.sql.PreparedStatement statement = null;
		if (dbConn == null) return false;
		try {
			if (insertSQLString == null) {
				StringBuffer sb = new StringBuffer(512);
				sb.append("INSERT INTO FINGERPRINT ");
				sb.append(" (SUBJECT, ATTACHMENTS, HTML, BODY, DATEADDED, LASTMODIFIED, OCCURCOUNT, MAXSCORE, MINSCORE, AVGSCORE) ");
				sb.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
				insertSQLString = sb.toString();
			}
			statement = dbConn.prepareStatement(insertSQLString);
			if (SUBJECT == null)
				statement.setNull(1, Types.INTEGER);
			else
				statement.setInt(1, SUBJECT);
			if (ATTACHMENTS == null)
				statement.setNull(2, Types.INTEGER);
			else
				statement.setInt(2, ATTACHMENTS);
			if (HTML == null)
				statement.setNull(3, Types.INTEGER);
			else
				statement.setInt(3, HTML);
			if (BODY == null)
				statement.setNull(4, Types.INTEGER);
			else
				statement.setInt(4, BODY);
			if (DATEADDED == null)
				statement.setNull(5, Types.TIMESTAMP);
			else
				statement.setTimestamp(5, DATEADDED);
			if (LASTMODIFIED == null)
				statement.setNull(6, Types.TIMESTAMP);
			else
				statement.setTimestamp(6, LASTMODIFIED);
			if (OCCURCOUNT == null)
				statement.setNull(7, Types.INTEGER);
			else
				statement.setInt(7, OCCURCOUNT);
			if (MAXSCORE == null)
				statement.setNull(8, Types.INTEGER);
			else
				statement.setInt(8, MAXSCORE);
			if (MINSCORE == null)
				statement.setNull(9, Types.INTEGER);
			else
				statement.setInt(9, MINSCORE);
			if (AVGSCORE == null)
				statement.setNull(10, Types.INTEGER);
			else
				statement.setInt(10, AVGSCORE);
			statement.executeUpdate();
			// Closing early is harmless: JDBC defines close on an already closed statement as
			// having no effect, so the finally block can close it again.
			statement.close();
			valid = true;
			dirty = false;

			// From now on, update matches the row under the key just written.
			org_SUBJECT = SUBJECT;
			org_ATTACHMENTS = ATTACHMENTS;
			org_HTML = HTML;
			org_BODY = BODY;

		} catch (java.sql.SQLException se) {
			throw se;
		} finally {
			try { if (statement != null) statement.close(); } catch (java.sql.SQLException e){}
		}
		return true;
	}

	/**
	 * SET takes all ten current field values; WHERE takes the four org_ key values. The
	 * affected-row count from executeUpdate is not checked, so true is returned even when no row
	 * matched.
	 */
	public final boolean update() throws java.sql.SQLException {
		if (readOnly) return false;
		java.sql.PreparedStatement statement = null;
		if (dbConn == null) return false;
		if (updateSQLString == null) {
			StringBuffer sb = new StringBuffer(512);
			sb.append("UPDATE FINGERPRINT ");
			sb.append(" set SUBJECT = ? , ATTACHMENTS = ? , HTML = ? , BODY = ? , DATEADDED = ? , LASTMODIFIED = ? , OCCURCOUNT = ? , MAXSCORE = ? , MINSCORE = ? , AVGSCORE = ?  ");
			sb.append(" where  SUBJECT = ? and ATTACHMENTS = ? and HTML = ? and BODY = ?  ");
			updateSQLString = sb.toString();
		}
		try {
			statement = dbConn.prepareStatement(updateSQLString);
			if (SUBJECT == null)
				statement.setNull(1, Types.INTEGER);
			else
				statement.setInt(1, SUBJECT);
			if (ATTACHMENTS == null)
				statement.setNull(2, Types.INTEGER);
			else
				statement.setInt(2, ATTACHMENTS);
			if (HTML == null)
				statement.setNull(3, Types.INTEGER);
			else
				statement.setInt(3, HTML);
			if (BODY == null)
				statement.setNull(4, Types.INTEGER);
			else
				statement.setInt(4, BODY);
			if (DATEADDED == null)
				statement.setNull(5, Types.TIMESTAMP);
			else
				statement.setTimestamp(5, DATEADDED);
			if (LASTMODIFIED == null)
				statement.setNull(6, Types.TIMESTAMP);
			else
				statement.setTimestamp(6, LASTMODIFIED);
			if (OCCURCOUNT == null)
				statement.setNull(7, Types.INTEGER);
			else
				statement.setInt(7, OCCURCOUNT);
			if (MAXSCORE == null)
				statement.setNull(8, Types.INTEGER);
			else
				statement.setInt(8, MAXSCORE);
			if (MINSCORE == null)
				statement.setNull(9, Types.INTEGER);
			else
				statement.setInt(9, MINSCORE);
			if (AVGSCORE == null)
				statement.setNull(10, Types.INTEGER);
			else
				statement.setInt(10, AVGSCORE);
			// the where clause matches on the key values the row had when loaded or inserted
			if (org_SUBJECT == null)
				statement.setNull(11, Types.INTEGER);
			else
				statement.setInt(11, org_SUBJECT);
			if (org_ATTACHMENTS == null)
				statement.setNull(12, Types.INTEGER);
			else
				statement.setInt(12, org_ATTACHMENTS);
			if (org_HTML == null)
				statement.setNull(13, Types.INTEGER);
			else
				statement.setInt(13, org_HTML);
			if (org_BODY == null)
				statement.setNull(14, Types.INTEGER);
			else
				statement.setInt(14, org_BODY);
			statement.executeUpdate();
			statement.close();
		} catch (java.sql.SQLException se) {
			throw se;
		} finally {
			try { if ( statement != null) statement.close(); } catch (java.sql.SQLException e){}
		}
		// Example: a row loaded with key (1, 0, 1, 5) gets BODY set to 6; update matches on BODY =
		// 5 and writes 6, then org_BODY becomes 6 so the next update finds the changed row.
		org_SUBJECT = SUBJECT;
		org_ATTACHMENTS = ATTACHMENTS;
		org_HTML = HTML;
		org_BODY = BODY;
		valid = true;
		dirty = false;
		return true;
	}
}
