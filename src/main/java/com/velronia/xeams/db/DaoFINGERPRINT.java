package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import lombok.SneakyThrows;

/**
 * DaoFINGERPRINT manages the table FINGERPRINT.
 */
public class DaoFINGERPRINT extends VOFINGERPRINT {
	/**
	 * The database connection for DaoFINGERPRINT
	 */
	protected Connection dbConn;

	/**
	 * The valid flag is true if the object is valid
	 */
	protected boolean valid;

	/**
	 * The readonly flag is true if the object is readonly
	 */
	protected boolean readOnly;

	//===========================================
	// Base SQL Statements for table FINGERPRINT
	//===========================================
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;


/**
 * DaoFINGERPRINT constructor
 */
public DaoFINGERPRINT(Connection con) {
	// This constructor makes a writable object. No row is loaded yet, so valid starts false.
	dbConn = con;
	readOnly = false;
	dirty = false;
	valid = false;
}
/**
 * DaoFINGERPRINT constructor
 */
public DaoFINGERPRINT() {
	// Without a connection the object is read-only, so delete, fetchByPk, insert and post all
	// return false and never touch the database.
	dbConn = null;
	readOnly = true;
	dirty = false;
	valid = false;
}
/**
 * Returns true if the object is dirty
 */
public boolean isDirty() {
	return dirty;
}
/**
 * Returns true if the object is valid for use
 */
public boolean isValid() {
	return valid;
}
/**
 * Deletes the record
 */
@SneakyThrows
public boolean delete()
{
	// Handle readonly
	if(readOnly)
		return false;

	// Declare database objects
	PreparedStatement ps = null;

	// Check for valid connection
	if(dbConn == null)
		return false;

	// Use direct sql
	if(deleteSQLString == null)
		deleteSQLString = getDeleteString();
	try
	{
		// Positions 1-4 must follow the column order in getDeleteString.
		ps = dbConn.prepareStatement(deleteSQLString);
		// A row that was read or saved is deleted by the key it was read or saved under, as update
		// does; a row built with the setters alone, by the key it holds.
		Integer subject = org_SUBJECT != null ? org_SUBJECT : SUBJECT;
		Integer attachments = org_ATTACHMENTS != null ? org_ATTACHMENTS : ATTACHMENTS;
		Integer html = org_HTML != null ? org_HTML : HTML;
		Integer body = org_BODY != null ? org_BODY : BODY;
		if (subject == null)
			ps.setNull(1, Types.INTEGER);
		else
			ps.setInt(1, subject.intValue());
		if (attachments == null)
			ps.setNull(2, Types.INTEGER);
		else
			ps.setInt(2, attachments.intValue());
		if (html == null)
			ps.setNull(3, Types.INTEGER);
		else
			ps.setInt(3, html.intValue());
		if (body == null)
			ps.setNull(4, Types.INTEGER);
		else
			ps.setInt(4, body.intValue());

		// The affected row count is ignored, so true is returned whether or not a row matched.
		ps.executeUpdate();
		ps.close();

		// Mark the valid flag to false
		valid = false;
	}
	catch(SQLException ex)
	{
		throw ex;
	}
	finally
	{
		try
		{
			// Cleanup
			if(ps != null) ps.close();
		}
		catch(SQLException ignored) {}
	}
	return true;
}
/**
 * Populate the object with the specific record based on the primary key
 */
public boolean fetchByPk(Integer SUBJECT, Integer ATTACHMENTS, Integer HTML, Integer BODY)
	throws SQLException
{
	// Handle readonly
	if(readOnly)
		return false;

	// Declare database objects
	PreparedStatement ps = null;
	ResultSet rs = null;
	boolean retVal = false;

	// Check for valid connection
	if(dbConn == null)
		return false;

	// Uses direct sql
	if(selectSQLString == null)
		selectSQLString = getSelectString();
	try
	{
		ps = dbConn.prepareStatement(selectSQLString);
		if (SUBJECT == null)
			ps.setNull(1, Types.INTEGER);
		else
			ps.setInt(1, SUBJECT.intValue());
		if (ATTACHMENTS == null)
			ps.setNull(2, Types.INTEGER);
		else
			ps.setInt(2, ATTACHMENTS.intValue());
		if (HTML == null)
			ps.setNull(3, Types.INTEGER);
		else
			ps.setInt(3, HTML.intValue());
		if (BODY == null)
			ps.setNull(4, Types.INTEGER);
		else
			ps.setInt(4, BODY.intValue());

		// At most one row is read. Only the first match is used.
		rs = ps.executeQuery();

		// Get field data based on database column type (using column name)
		if(rs.next())
		{
			fillFromResultSet(rs);
			retVal = true;
		}
	}
	catch(SQLException ex)
	{
		// On failure the flags are cleared and the SQLException goes back to the caller.
		valid = false;
		dirty = false;
		throw ex;
	}
	finally
	{
		try
		{
			// Cleanup
			if(rs != null) rs.close();
			if(ps != null) ps.close();
		}
		catch(SQLException ignored) {}
	}
	// Valid becomes true even when no row matched. Only the return value tells whether fields were
	// loaded.
	valid = true;
	dirty = false;
	return retVal;
}
/**
 * Fill object from resultset
 */
@SneakyThrows
public void fillFromResultSet(ResultSet rs)
{
	// getInt returns 0 for SQL NULL, so null integer columns arrive as 0, never null. Timestamps
	// keep null. Each org_ field records the key as read, and post uses it to find this row.
	SUBJECT = new Integer(rs.getInt("SUBJECT"));
	org_SUBJECT = SUBJECT;
	ATTACHMENTS = new Integer(rs.getInt("ATTACHMENTS"));
	org_ATTACHMENTS = ATTACHMENTS;
	HTML = new Integer(rs.getInt("HTML"));
	org_HTML = HTML;
	BODY = new Integer(rs.getInt("BODY"));
	org_BODY = BODY;
	DATEADDED = rs.getTimestamp("DATEADDED");
	LASTMODIFIED = rs.getTimestamp("LASTMODIFIED");
	OCCURCOUNT = new Integer(rs.getInt("OCCURCOUNT"));
	MAXSCORE = new Integer(rs.getInt("MAXSCORE"));
	MINSCORE = new Integer(rs.getInt("MINSCORE"));
	AVGSCORE = new Integer(rs.getInt("AVGSCORE"));
}
/**
 * Returns a select SQL based on the object fields
 */
protected String getSelectString()
{
	StringBuffer sb = new StringBuffer(512);

	// fillFromResultSet reads columns by name, so their order here is free. The four WHERE
	// placeholders must stay SUBJECT, ATTACHMENTS, HTML, BODY to match the bindings.
	sb.append("Select SUBJECT, ATTACHMENTS, HTML, BODY, DATEADDED, LASTMODIFIED, ");
	sb.append("OCCURCOUNT, MAXSCORE, MINSCORE, AVGSCORE");
	sb.append(" from FINGERPRINT");
	sb.append(" where ");
	sb.append(" SUBJECT = ? and ");
	sb.append("ATTACHMENTS = ? and ");
	sb.append("HTML = ? and ");
	sb.append("BODY = ? ");

	return sb.toString();
}
/**
 * Returns a insert SQL based on the object fields
 */
protected String getInsertString()
{
	StringBuffer sb = new StringBuffer(512);

	sb.append("INSERT INTO FINGERPRINT ");
	sb.append(" (SUBJECT, ATTACHMENTS, HTML, BODY, DATEADDED, LASTMODIFIED, ");
	sb.append("OCCURCOUNT, MAXSCORE, MINSCORE, AVGSCORE) ");
	sb.append(" values(?, ?, ?, ?, ?, ?, ");
	sb.append("?, ?, ?, ?) ");

	return sb.toString();
}
/**
 * Returns a update SQL based on the object fields
 */
protected String getUpdateString()
{
	StringBuffer sb = new StringBuffer(512);

	sb.append("UPDATE FINGERPRINT ");
	sb.append(" set ");
	// Placeholders 1-10 take the new values and 11-14 the key to match, so the SET list and WHERE
	// list must stay in step with post.
	sb.append("SUBJECT = ? , ATTACHMENTS = ? , HTML = ? , BODY = ? , DATEADDED = ? , LASTMODIFIED = ? , ");
	sb.append("OCCURCOUNT = ? , MAXSCORE = ? , MINSCORE = ? , AVGSCORE = ?  ");
	sb.append(" where ");
	sb.append(" SUBJECT = ? and ");
	sb.append("ATTACHMENTS = ? and ");
	sb.append("HTML = ? and ");
	sb.append("BODY = ?  ");

	return sb.toString();
}
/**
 * Returns a delete SQL based on the object fields
 */
protected String getDeleteString()
{
	StringBuffer sb = new StringBuffer(512);

	sb.append("DELETE from FINGERPRINT ");
	sb.append(" where ");
	sb.append(" SUBJECT = ? and ");
	sb.append("ATTACHMENTS = ? and ");
	sb.append("HTML = ? and ");
	sb.append("BODY = ?  ");

	return sb.toString();
}
/**
 * Inserts the record
 */
@SneakyThrows
public boolean insert()
{
	// Handle readonly
	if(readOnly)
		return false;

	// Declare database objects
	PreparedStatement ps = null;

	// Check for null connection
	if(dbConn == null)
		return false;

	try
	{
		// Use direct sql
		if(insertSQLString == null)
			insertSQLString = getInsertString();

		ps = dbConn.prepareStatement(insertSQLString);
		// Bind positions 1-10 follow the column list in getInsertString.
		if (SUBJECT == null)
			ps.setNull(1, Types.INTEGER);
		else
			ps.setInt(1, SUBJECT.intValue());
		if (ATTACHMENTS == null)
			ps.setNull(2, Types.INTEGER);
		else
			ps.setInt(2, ATTACHMENTS.intValue());
		if (HTML == null)
			ps.setNull(3, Types.INTEGER);
		else
			ps.setInt(3, HTML.intValue());
		if (BODY == null)
			ps.setNull(4, Types.INTEGER);
		else
			ps.setInt(4, BODY.intValue());
		if (DATEADDED == null)
			ps.setNull(5, Types.TIMESTAMP);
		else
			ps.setTimestamp(5, DATEADDED);
		if (LASTMODIFIED == null)
			ps.setNull(6, Types.TIMESTAMP);
		else
			ps.setTimestamp(6, LASTMODIFIED);
		if (OCCURCOUNT == null)
			ps.setNull(7, Types.INTEGER);
		else
			ps.setInt(7, OCCURCOUNT.intValue());
		if (MAXSCORE == null)
			ps.setNull(8, Types.INTEGER);
		else
			ps.setInt(8, MAXSCORE.intValue());
		if (MINSCORE == null)
			ps.setNull(9, Types.INTEGER);
		else
			ps.setInt(9, MINSCORE.intValue());
		if (AVGSCORE == null)
			ps.setNull(10, Types.INTEGER);
		else
			ps.setInt(10, AVGSCORE.intValue());

		ps.executeUpdate();
		ps.close();

		// Mark the object as valid
		valid = true;
		dirty = false;

		// After a successful insert the org_ key equals the inserted key, so a later post finds
		// this row.
		org_SUBJECT = SUBJECT;
		org_ATTACHMENTS = ATTACHMENTS;
		org_HTML = HTML;
		org_BODY = BODY;
	}
	catch(SQLException ex)
	{
		throw ex;
	}
	finally
	{
		try
		{
			// Cleanup
			if(ps != null) ps.close();
		}
		catch(SQLException ignored) {}
	}
	return true;
}
/**
 * Inserts the specified record
 */
public boolean insert(Integer SUBJECT, Integer ATTACHMENTS, Integer HTML, Integer BODY,
		Timestamp DATEADDED, Timestamp LASTMODIFIED, Integer OCCURCOUNT, Integer MAXSCORE,
		Integer MINSCORE, Integer AVGSCORE)
{
	// These overwrite any values already loaded in this object before delegating to insert().
	this.SUBJECT = SUBJECT;
	this.ATTACHMENTS = ATTACHMENTS;
	this.HTML = HTML;
	this.BODY = BODY;
	this.DATEADDED = DATEADDED;
	this.LASTMODIFIED = LASTMODIFIED;
	this.OCCURCOUNT = OCCURCOUNT;
	this.MAXSCORE = MAXSCORE;
	this.MINSCORE = MINSCORE;
	this.AVGSCORE = AVGSCORE;

	return insert();
}
/**
 * Updates the object
 */
@SneakyThrows
public boolean post()
{
	// Handle readonly
	if(readOnly)
		return false;

	// Declare database objects
	PreparedStatement ps = null;

	// Check for null connection
	if(dbConn == null)
		return false;

	try
	{
		// Use direct sql
		if(updateSQLString == null)
			updateSQLString = getUpdateString();

		ps = dbConn.prepareStatement(updateSQLString);
		if (SUBJECT == null)
			ps.setNull(1, Types.INTEGER);
		else
			ps.setInt(1, SUBJECT.intValue());
		if (ATTACHMENTS == null)
			ps.setNull(2, Types.INTEGER);
		else
			ps.setInt(2, ATTACHMENTS.intValue());
		if (HTML == null)
			ps.setNull(3, Types.INTEGER);
		else
			ps.setInt(3, HTML.intValue());
		if (BODY == null)
			ps.setNull(4, Types.INTEGER);
		else
			ps.setInt(4, BODY.intValue());
		if (DATEADDED == null)
			ps.setNull(5, Types.TIMESTAMP);
		else
			ps.setTimestamp(5, DATEADDED);
		if (LASTMODIFIED == null)
			ps.setNull(6, Types.TIMESTAMP);
		else
			ps.setTimestamp(6, LASTMODIFIED);
		if (OCCURCOUNT == null)
			ps.setNull(7, Types.INTEGER);
		else
			ps.setInt(7, OCCURCOUNT.intValue());
		if (MAXSCORE == null)
			ps.setNull(8, Types.INTEGER);
		else
			ps.setInt(8, MAXSCORE.intValue());
		if (MINSCORE == null)
			ps.setNull(9, Types.INTEGER);
		else
			ps.setInt(9, MINSCORE.intValue());
		if (AVGSCORE == null)
			ps.setNull(10, Types.INTEGER);
		else
			ps.setInt(10, AVGSCORE.intValue());
		// Positions 11-14 bind the org_ key from the last fetch, insert or post. A row whose key
		// fields were edited is still found and rewritten with the new key.
		if (org_SUBJECT == null)
			ps.setNull(11, Types.INTEGER);
		else
			ps.setInt(11, org_SUBJECT.intValue());
		if (org_ATTACHMENTS == null)
			ps.setNull(12, Types.INTEGER);
		else
			ps.setInt(12, org_ATTACHMENTS.intValue());
		if (org_HTML == null)
			ps.setNull(13, Types.INTEGER);
		else
			ps.setInt(13, org_HTML.intValue());
		if (org_BODY == null)
			ps.setNull(14, Types.INTEGER);
		else
			ps.setInt(14, org_BODY.intValue());

		// The row count is ignored, so true is returned even if nothing matched.
		ps.executeUpdate();
		ps.close();
	}
	catch(SQLException ex)
	{
		throw ex;
	}
	finally
	{
		try
		{
			// Cleanup
			if(ps != null) ps.close();
		}
		catch(SQLException ignored) {}
	}

	// The org_ key follows the new values only after the update succeeded. A thrown exception
	// leaves the old key for a retry.
	org_SUBJECT = SUBJECT;
	org_ATTACHMENTS = ATTACHMENTS;
	org_HTML = HTML;
	org_BODY = BODY;

	valid = true;
	dirty = false;
	return true;
}
}
