package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class DaoREPORTSCollection {
	/**
	 * Collection to hold all DAO objects
	*/
	protected Vector memoryCursor;

	/**
	 * The db connection
	*/
	protected Connection dbConn;

	/**
	 * Holds current index of database Cursor
	*/
	protected int   curIndex;
	
	/**
	 * Determines if this is a static or dynamic cursor.
	 * In case of static cursor all objects are fetched
	 * in memory and operations on database cursor don't have
	 * any effects on the fetched data. In case of dynamic
	 * cursor each row is to be fetched on demand and the operations
	 * on database cursor are directly reflected in the database.
	 *
	 * Default is static, i.e. true.
	 *
     * This flag will not be used right now
	*/
	protected final boolean isCursorStatic = true;
	
	
	/**
	 * Constructor for this collection object. Takes database connection
	 * as parameter and store this while other operations are performed
	 * with it.
	*/
	public DaoREPORTSCollection(Connection conn) {
		dbConn = conn;
		return;
	}

	
	/**
	 * Inserts a row in REPORTS and returns true 
	 * if everything goes well.
	*/
	public boolean insert 
	( 
		Integer		Profileid,
		Timestamp 		Dateadded,
		Date		Reportdate,
		Integer		Good,
		Integer		Junk,
		Integer		Possjunk
	) throws SQLException {
		boolean result = false;
		ExREPORTS t = new ExREPORTS(dbConn);
		result = t.insert(Profileid,Dateadded,Reportdate,Good,Junk,Possjunk);
		if( result ) {
			if (memoryCursor == null) {
				memoryCursor = new Vector(100, 100);
			}
			memoryCursor.addElement( t );
		}
		return result;
	}
	
	
	/**
	 * Fetches all records from reports table and stores in memory.
	 * If condition is specified then adds that condition .
	*/
	public int fetchAll() {
		return fetchAll( "" );
	}
	
	/**
	 * Fetches all records from reports table and stores in memory.
	 * If condition is specified then adds that condition .
	*/
	public int fetchAll( String condition ) {
		Statement stmt = null;
		ResultSet rset = null;
		ExREPORTS tbl = null;
		
		String sql = "select RID, PROFILEID, DATEADDED, REPORTDATE, GOOD, JUNK, POSSJUNK from REPORTS";
		if( condition.trim().length() > 0 ) {
			sql += " where " + condition;
		}

		try {
			stmt = dbConn.createStatement();
			rset = stmt.executeQuery(sql);
			memoryCursor = new Vector(100, 100);
			while( rset.next() ) {
				tbl = new ExREPORTS( dbConn );
				tbl.fillFromResultSet(rset);
				memoryCursor.addElement(tbl);
			}
		}
		catch (SQLException e) {
			throw rethrow(e);
		}
		finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (rset != null) {
					rset.close();
				}
			}
			catch (SQLException ex) {
			}
		}
		
		curIndex = 0;
		return memoryCursor.size();
	}
	
	
	/**
	 * Moves cursor to the first record in the result set
	*/
	public boolean first() {
		if (memoryCursor == null) {
			return false;
		}
		curIndex = 0;
		return true;
	}
	
	
	/**
	 * Returns the record count for this record set
	 * If counts the number of recods fetched in
	 * memory, actual number may be different
	*/
	public int getCount() {
		if (memoryCursor == null) {
			return -1;
		}
		return memoryCursor.size();
	}
	
	/**
	 * Gets the current record from the fetched records
	*/
	public ExREPORTS getData() {
		if (memoryCursor == null) {
			return null;
		}
		if (curIndex < 0 || curIndex >= memoryCursor.size()) {
			return null;
		}
		return (ExREPORTS)memoryCursor.elementAt(curIndex);
	}
	
	
	/**
	 * Moves cursor to the last record in the result set
	*/
	public boolean last() {
		if (memoryCursor == null) {
			return false;
		}
		curIndex = memoryCursor.size()  - 1;
		return true;
	}
	
	
	/**
	 * Moves cursor to the next record in the result set
	*/
	public boolean next() {
		if (memoryCursor == null) {
			return false;
		}
		
		if (curIndex < (memoryCursor.size() - 1) ) {
			curIndex++;
			return true;
		}
		else {
			return false; // Cursor is already at the last row
		}
	}
	
	
	/**
	 * Moves cursor to the previous record in the result set
	*/
	public boolean prev() {
		if (memoryCursor == null) {
			return false;
		}
		if (curIndex > 0) {
			curIndex--;
			return true;
		}
		else {
			return false; // Curent row is the first row
		}
	}
	
	/**
	 * Rethrows a checked exception without declaring it
	*/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
