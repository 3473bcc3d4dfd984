package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import lombok.SneakyThrows;

/** 
  Collection of DaoCustomfilter which is used to manipulate a collection of records. 
*/

public class DaoCustomfilterCollection {
	
	protected Connection dbConn;
	protected int        curIndex;
	
	
	//--- Records are held in memory (static cursor)
	protected       Vector memoryCursor;
	protected final boolean       isCursorStatic = true; 


	public DaoCustomfilterCollection(Connection conn) {
		this.dbConn  = conn;
	}

	public boolean insert(String m_className, Integer m_profileid, Integer m_weight, String m_enabled, Timestamp m_lastUpdated, Integer m_origin) {
		ExCustomfilter record = new ExCustomfilter(this.dbConn);
		if(record.insert(m_className, m_profileid, m_weight, m_enabled, m_lastUpdated, m_origin)) {
			if(memoryCursor == null) {
				memoryCursor = new Vector(100, 100);
				curIndex = 0;
			}
			memoryCursor.addElement(record);
			return true;
		} else
			return false;
	}
	
	
	/**
	 *  Use to retrieve all records from the customfilter table.
	 *
	 *  This method has no parameters
	 *
	 *  @return           returns the number of records in the cursor
	 */
	public int fetchAll() {
		return this.fetchAll("");
	}
	
	
	/**
	* Same as fetchAll except you provide where clauses.
	
	    param whereClause  (method parameter)
	    return             Number of records in the cursor
	 */
	
	@SneakyThrows
	public int fetchAll(String whereClause) {
		Statement sm = null;
		ResultSet rs = null;
		String s = "select className, profileid, weight, enabled, lastUpdated, origin from customfilter";
		if(whereClause.trim().length() > 0) s = s + " where " + whereClause;
		try {
			sm = this.dbConn.createStatement();
			rs = sm.executeQuery(s);
			// For Static Cursor
			// Create a Vector big enough for at least 100 records
			memoryCursor = new Vector(100, 100);
			while(rs.next()) {
				ExCustomfilter savedData = new ExCustomfilter(this.dbConn);
				savedData.fillFromResultSet(rs);
				memoryCursor.addElement(savedData);
			}
		} catch(SQLException e) {
			throw e;
		} finally {
			try {
				if(sm != null) sm.close();
				if(rs != null) rs.close();
			} catch(SQLException e) {}
		}
		curIndex = 0;
		return memoryCursor.size();  // Return the number of records in the vector
	}

	/**
	 *  Use to navigate your cursor to the first record.
	 *  This method has no parameters
	    return            True is successful; False otherwise  
	 */
	public boolean first() {
		if(memoryCursor == null) return false;
		curIndex = 0;
		return true;
	}

	
	/**
	 * Use to get the total number of records in the cursor
	 * This method has no parameters
	 * @return The total number of records found in the cursor, or -1 if nothing was fetched
	 */
	public int getCount() {
		if(memoryCursor == null) return -1;
		return memoryCursor.size();
	}
	
	/**
	 * Use to retrieve the values of the fields from the 
	 * current row of the cursor or recordset.
	 *
	 * This method has no parameters
	 *
	 * @return an object of ExCustomfilter
	 */
	public ExCustomfilter getData() {
		if(memoryCursor == null) return null;
		if(curIndex < 0 || curIndex >= memoryCursor.size()) return null;
		return (ExCustomfilter) memoryCursor.elementAt(curIndex);
	}

	
	/**
	 * Use to navigate the cursor or recordset to the last record
	 * This method has no parameters
	    return            True if the cursor exists; False otherwise    
	 */
	public boolean last() {
		if(memoryCursor == null) return false;
		curIndex = memoryCursor.size() - 1;  // Last index in the vector
		return true;
	}
	

	/**
	 * Use to move the cursor to the next record in the collection
	 * This method has no parameters
	    return            True if the collection can be advanced to the next record, False otherwise  
	 */
	public boolean next() {
		if(memoryCursor == null) return false;
		if(curIndex < memoryCursor.size() - 1) {  // Index is zero based, so we need to compare with 1 less than the
			                                      // number of records in the vector
			curIndex++;
			return true;
		} else
			return false;
	}

	public boolean prev() {
		if(memoryCursor == null) return false;
		if(curIndex > 0) {
			curIndex--;
			return true;
		} else
			return false;
	}
}
