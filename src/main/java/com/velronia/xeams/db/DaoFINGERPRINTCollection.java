package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * DaoFINGERPRINTCollection manages the collection of ExFINGERPRINT objects.
 */
public class DaoFINGERPRINTCollection {

	protected Connection dbConn;

	protected Vector memoryCursor;
	protected int curIndex;
	protected final boolean isCursorStatic = true;

public DaoFINGERPRINTCollection(Connection con){
	dbConn = con;
}
/**
 * Inserts the specified record
 */
public boolean insert(Integer SUBJECT, Integer ATTACHMENTS, Integer HTML, Integer BODY, Timestamp DATEADDED, Timestamp LASTMODIFIED, Integer OCCURCOUNT, Integer MAXSCORE, Integer MINSCORE, Integer AVGSCORE)
{
	// Each inserted record gets its own ExFINGERPRINT on the shared connection. memoryCursor is
	// created here if fetchAll(String) has not yet run.
	ExFINGERPRINT record = new ExFINGERPRINT(dbConn);
	if(record.insert(SUBJECT, ATTACHMENTS, HTML, BODY, DATEADDED, LASTMODIFIED, OCCURCOUNT, MAXSCORE, MINSCORE, AVGSCORE))
	{
		if(memoryCursor == null)
			memoryCursor = new Vector(100,100);
		memoryCursor.addElement(record);
		return true;
	}
	else
		return false;
}
/**
 * Fetch all records from the table with no condition specified
 */
public int fetchAll()
{
	// An empty string skips the WHERE clause, so the whole table is read.
	return fetchAll("");
}
/**
 * Fetch all records from the table matching the specified where condition
 */
@SneakyThrows
public int fetchAll(String whereClause)
{
	// Declare database objects
	Statement sm = null;
	ResultSet rs = null;

	String SQL = "select SUBJECT, ATTACHMENTS, HTML, BODY, DATEADDED, LASTMODIFIED, OCCURCOUNT, MAXSCORE, MINSCORE, AVGSCORE from FINGERPRINT";
	// The argument is appended verbatim after "where", so it must be a condition. Blank or
	// whitespace-only text means no filter. A null argument throws from trim().
	if(whereClause.trim().length() > 0)
		SQL += " where " + whereClause;
	try
	{
		sm = dbConn.createStatement();
		rs = sm.executeQuery(SQL);
		// Each call replaces the earlier results. The Vector starts at capacity 100 and grows by
		// 100.
		memoryCursor = new Vector(100,100);
		while(rs.next())
		{
			ExFINGERPRINT record = new ExFINGERPRINT(dbConn);
			record.fillFromResultSet(rs);
			memoryCursor.addElement(record);
		}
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
			if(sm != null) sm.close();
			if(rs != null) rs.close();
		}
		catch(SQLException ignored) {}
	}
	//Reset cursor on this collection
	curIndex = 0;
	// The cursor points at the first item. The count is 0 when no rows matched.
	return memoryCursor.size();
}
/**
 * Move to the first item in the collection
 */
public boolean first()
{
	if(memoryCursor == null)
		return false;
	curIndex = 0;
	return true;
}
/**
 * Returns the number of items in the cursor
 */
public int getCount()
{
	// -1 means fetchAll never ran, as distinct from 0 for an empty result.
	if(memoryCursor == null)
		return -1;

	return memoryCursor.size();
}
/**
 * Returns the specific item from the collection
 */
public ExFINGERPRINT getData()
{
	if(memoryCursor == null)
		return null;

	// On an empty collection curIndex 0 is out of range, and elementAt throws
	// ArrayIndexOutOfBoundsException.
	return (ExFINGERPRINT)memoryCursor.elementAt(curIndex);
}
/**
 * Move to the last item in the collection
 */
public boolean last()
{
	if(memoryCursor == null)
		return false;
	// On an empty collection this sets curIndex to -1.
	curIndex = memoryCursor.size() - 1;
	return true;
}
/**
 * Move the cursor to the next item in the collection. Returns true if the move is successful,
 * otherwise false.
 */
public boolean next()
{
	if(memoryCursor == null)
		return false;

	// The cursor stops at the last item and returns false without moving.
	if(curIndex < memoryCursor.size() - 1)
	{
		curIndex++;
		return true;
	}
	else
		return false;
}
/**
 * Move the cursor to the previous item in the collection.
 */
public boolean prev()
{
	if(memoryCursor == null)
		return false;

	if(curIndex > 0)
	{
		curIndex--;
		return true;
	}
	else
		return false;
}
}
