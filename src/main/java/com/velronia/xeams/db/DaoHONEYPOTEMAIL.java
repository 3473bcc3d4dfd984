package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import lombok.SneakyThrows;

/**
 * DaoHONEYPOTEMAIL manages the table HONEYPOTEMAIL.
 */
public class DaoHONEYPOTEMAIL extends VOHONEYPOTEMAIL {
	/**
	 * The database connection for DaoHONEYPOTEMAIL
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
	// Base SQL Statements for table HONEYPOTEMAIL
	//===========================================
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;


/**
 * DaoHONEYPOTEMAIL constructor
 */
public DaoHONEYPOTEMAIL(Connection con) {
	dbConn = con;
	readOnly = false;
	dirty = false;
	valid = false;
}
/**
 * DaoHONEYPOTEMAIL constructor
 */
public DaoHONEYPOTEMAIL() {
	// Without a connection the object is read-only. Every database method returns false.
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
		ps = dbConn.prepareStatement(deleteSQLString);
		// A row that was read or saved is deleted by the key it was read or saved under, as update
		// does; a row built with the setters alone, by the key it holds.
		Integer hip = org_HIP != null ? org_HIP : HIP;
		if (hip == null)
			ps.setNull(1, Types.INTEGER);
		else
			ps.setInt(1, hip.intValue());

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
public boolean fetchByPk(Integer HIP)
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
		if (HIP == null)
			ps.setNull(1, Types.INTEGER);
		else
			ps.setInt(1, HIP.intValue());

		// At most one row is used. HIP is the single key column.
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
	// Valid becomes true even when no row matched. Check the return value instead.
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
	// getInt maps SQL NULL to 0, so PROFILEID is never null after a fetch. EMAIL and DATEADDED may
	// be null.
	HIP = new Integer(rs.getInt("HIP"));
	org_HIP = HIP;
	EMAIL = rs.getString("EMAIL");
	DATEADDED = rs.getTimestamp("DATEADDED");
	PROFILEID = new Integer(rs.getInt("PROFILEID"));
}
/**
 * Returns a select SQL based on the object fields
 */
protected String getSelectString()
{
	StringBuffer sb = new StringBuffer(512);

	sb.append("Select HIP, EMAIL, DATEADDED, PROFILEID");
	sb.append(" from HONEYPOTEMAIL");
	sb.append(" where ");
	sb.append(" HIP = ? ");

	return sb.toString();
}
/**
 * Returns a insert SQL based on the object fields
 */
protected String getInsertString()
{
	StringBuffer sb = new StringBuffer(512);

	sb.append("INSERT INTO HONEYPOTEMAIL ");
	// HIP is left out. The database assigns it, and insert() reads it back.
	sb.append(" (EMAIL, DATEADDED, PROFILEID) ");
	sb.append(" values(?, ?, ?) ");

	return sb.toString();
}
/**
 * Returns a update SQL based on the object fields
 */
protected String getUpdateString()
{
	StringBuffer sb = new StringBuffer(512);

	sb.append("UPDATE HONEYPOTEMAIL ");
	sb.append(" set ");
	sb.append("EMAIL = ? , DATEADDED = ? , PROFILEID = ?  ");
	sb.append(" where ");
	sb.append(" HIP = ?  ");

	return sb.toString();
}
/**
 * Returns a delete SQL based on the object fields
 */
protected String getDeleteString()
{
	StringBuffer sb = new StringBuffer(512);

	sb.append("DELETE from HONEYPOTEMAIL ");
	sb.append(" where ");
	sb.append(" HIP = ?  ");

	return sb.toString();
}
/**
 * Inserts the record
 */
public boolean insert()
throws SQLException
{
	// Handle readonly
	if(readOnly)
		return false;

	// Declare database objects
	PreparedStatement ps = null;

	// Check for null connection
	if(dbConn == null)
		return false;

	ResultSet rs = null;

	try
	{
		// With auto-commit off, the insert and the max(HIP) read run in one transaction and commit
		// or roll back together.
		dbConn.setAutoCommit(false);

		// Use direct sql
		if(insertSQLString == null)
			insertSQLString = getInsertString();

		ps = dbConn.prepareStatement(insertSQLString, Statement.RETURN_GENERATED_KEYS);
		if (EMAIL == null)
			ps.setNull(1, Types.VARCHAR);
		else
			ps.setString(1, EMAIL);
		if (DATEADDED == null)
			ps.setNull(2, Types.TIMESTAMP);
		else
			ps.setTimestamp(2, DATEADDED);
		if (PROFILEID == null)
			ps.setNull(3, Types.INTEGER);
		else
			ps.setInt(3, PROFILEID.intValue());

		ps.executeUpdate();

		// Mark the object as valid
		valid = true;
		dirty = false;
		// Read back the generated key
		// The key generated by this insert is taken as the new row's key. If no row comes back,
		// HIP keeps its previous value.
		rs = ps.getGeneratedKeys();
		if(rs.next())
			HIP = new Integer(rs.getInt(1));
		rs.close();
		ps.close();

		// post binds org_HIP in its WHERE clause, so it must hold the key just read.
		org_HIP = HIP;

		// Both the success and failure paths leave the connection in auto-commit mode, whatever
		// its earlier setting.
		dbConn.commit();
		dbConn.setAutoCommit(true);
	}

	catch(SQLException ex)
	{
		// Discards the inserted row if any step after it failed.
		dbConn.rollback();
		dbConn.setAutoCommit(true);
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
	return true;
}
/**
 * Inserts the specified record
 */
public boolean insert(String EMAIL, Timestamp DATEADDED, Integer PROFILEID)
throws SQLException
{
	// HIP is not set here. insert() fills it from the database.
	this.EMAIL = EMAIL;
	this.DATEADDED = DATEADDED;
	this.PROFILEID = PROFILEID;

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
		if (EMAIL == null)
			ps.setNull(1, Types.VARCHAR);
		else
			ps.setString(1, EMAIL);
		if (DATEADDED == null)
			ps.setNull(2, Types.TIMESTAMP);
		else
			ps.setTimestamp(2, DATEADDED);
		if (PROFILEID == null)
			ps.setNull(3, Types.INTEGER);
		else
			ps.setInt(3, PROFILEID.intValue());
		// The WHERE clause uses org_HIP. HIP is not in the SET list, so post never changes the
		// key.
		if (org_HIP == null)
			ps.setNull(4, Types.INTEGER);
		else
			ps.setInt(4, org_HIP.intValue());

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

	// org_HIP is synced only after a successful update.
	org_HIP = HIP;

	valid = true;
	dirty = false;
	return true;
}
}
