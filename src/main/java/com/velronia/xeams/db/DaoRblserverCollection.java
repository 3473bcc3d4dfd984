package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * This is the DAO collection class for the table rblserver. It keeps
 * track of the connection and object state. Any operation on the cursor 
 * targets a single row in the table.
 * <br>
 * Example of use
 * <code>	DaoRblserverCollection collCommStatus = new DaoRblserverCollection(pDbConnection);<br>
 *		collCommStatus.fetchAll();<br>
 * 	<b>// - OR - </b><br>
 * 		collCommStatus.fetchAll(" score > 10 ");<br>
 *	collCommStatus.first();<br>
 *	do {<br>
 * 		// Process the data here<br>
 *	 	} while ( collCommStatus.next() );<br>
 * </code>
 * This class brings the data in memory and operation with the cursor is performed using memory instead of disk.
 */
public class DaoRblserverCollection {

	/**
	 * Cursor data 
	 */
	protected Vector memoryCursor;
	
	/**
	 * Current index of the cursor 
	 */
	protected int curIndex;
	
	/**
	 * Connection Object 
	 */
	protected Connection dbConn;
	
	/**
	 * Always true; the cursor is held in memory.
	 */
	protected final boolean isCursorStatic=true;
	
	/**
	 * Constructor
	 *
	 */
	public DaoRblserverCollection (Connection pDbConn) {
		dbConn = pDbConn;
	}

	/**
	 * Inserts data into the DB and add to the Vector
	 * @return boolean true if creation is successful
	 */
	public boolean insert( String shortName,Integer profileid,String fullName,String description,String domain,String ipReversed,String resultIfBlackListed,String siteURL,String lookupUrl,String msgIfFound,Integer score,String firstIPOnly,String enabled,Timestamp lastUpdated,Integer origin) {
		ExRblserver newRow = new ExRblserver(dbConn);
		if (newRow.insert(shortName, profileid, fullName, description, domain, ipReversed, resultIfBlackListed, siteURL, lookupUrl, msgIfFound, score, firstIPOnly, enabled, lastUpdated, origin)) {
			if (memoryCursor == null )
				memoryCursor = new Vector(100, 100);
			memoryCursor.addElement (newRow);
			return true;
		}
		return false;
	}

	/**
	 * Fetches all data from the DB and populates the vector.
	 * @return the number of records in the fetch.
	 * @exception SQLException when thrown by the DB driver on execution error
	 */
	public int fetchAll() 
	{
		return fetchAll("");
	}
	
	/**
	 * Fetches all data from the DB using the passed filter clause and populates the vector
	 * If the parameter filter is set to "enabled = 'Y'" than the WHERE clause in the SQL will be appended to
	 * "where enabled = 'Y'"
	 * @return the number of records in the fetch.
	 * @exception SQLException when thrown by the DB driver on execution error
	 */
	@SneakyThrows
	public int fetchAll( String filter ) 
	{
		java.sql.ResultSet rSet = null;
		java.sql.Statement statement = null;

		String sql = "select shortName, profileid, fullName, description, domain, ipReversed, resultIfBlackListed, siteURL, lookupUrl, msgIfFound, score, firstIPOnly, enabled, lastUpdated, origin from rblserver";
		
		if( filter.trim().length() >0 ) // Has a filter expression
			sql += " where " + filter;
		try 
		{
			statement = dbConn.createStatement();
			rSet = statement.executeQuery(sql);
			memoryCursor = new Vector(100, 100);		// Initial capacity of 100 records and increment by 100 records
			while (rSet.next())
			{
				ExRblserver curRow = new ExRblserver(dbConn);
				curRow.fillFromResultSet(rSet);
				memoryCursor.addElement( curRow );
			}
		}
		finally
		{
			try
			{
				if( statement != null )	statement.close(); statement = null;
				if( rSet != null ) rSet.close(); rSet = null;
			}
			catch (SQLException e )
			{
				// ignore
			}
		}
		curIndex = 0;
		return memoryCursor.size();
	}
	
	/**
	 * Sets the cursor to first record in the range.
	 * @return true if the indexes were valid and false otherwise
	 */
	public boolean first()
	{
		if (memoryCursor == null || memoryCursor.isEmpty() )
			return false;
		curIndex = 0;
		return true;
	}

	/**
	 * Returns the number of rows in the collection
	 * @return int number of loaded records (-1 if nothing previously loaded)
	 */
	public int getCount()
	{
		if (memoryCursor == null )
			return -1;
		return memoryCursor.size();
	}

	/**
	 * Returns the rblserver row pointed by the cursor
	 * @return ExRblserver the selected row of the table.
	 */
	public ExRblserver getData()
	{
		if (memoryCursor == null )
			return null;
		return (ExRblserver) memoryCursor.elementAt(curIndex);
	}
	
	/**
	 * Sets the cursor to last record in the range.
	 * @return true if a previous values were set for the indexes and false otherwise
	 */
	public boolean last()
	{
		if (memoryCursor == null || memoryCursor.isEmpty() )
			return false;
		curIndex = memoryCursor.size() - 1;
		return true;
	}

	/**
	 * Sets the cursor to next record in the range.
	 * @return true if the next record exists and false otherwise
	 */
	public boolean next()
	{
		if (memoryCursor == null )
			return false;
		if (curIndex < (memoryCursor.size() -1) )
		{
			++ curIndex;
			return true;
		}
		return false;
	}

	/**
	 * Sets the cursor to previous record in the range.
	 * @return true if the previous record exists and false otherwise
	 */
	public boolean prev()
	{
		if (memoryCursor == null )
			return false;
		if (curIndex > 0 )
		{
			-- curIndex;
			return true;
		}
		return false;
	}

	
	
}
