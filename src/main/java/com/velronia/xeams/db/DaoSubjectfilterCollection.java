package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;


/**
 * Rows are read into memory all at once, so the cursor can move both ways, and the statement is
 * already closed when fetchAll returns.
 */
public class DaoSubjectfilterCollection {
	/**
	 * This vector holds the fetched rows.
	 */
	protected Vector memoryCursor;

	/**
	 * This variable holds the current active index as we traverse on
	 * the memory cursor.
	 */
	protected int curIndex;

	/**
	 * This boolean holds the type of the cursor.
	 */
	protected final boolean isCursorStatic = true;

	/**
	 * DB connection object.
	 */
	protected Connection dbConn;

	/**
	 * Constructor, requires a valid database connection.
	 * @param connection DB connection object
	 */
	public DaoSubjectfilterCollection(Connection connection) {
		dbConn = connection;
	}

	/**
	 * Inserts a row into the collection.
	 * @return <code>true</code> if it succeeds, <code>false</code> otherwise.
	 */
	public boolean insert(String value, Integer profileid, Integer weight, String matchCase, Integer operator, Timestamp lastUpdated, Integer origin) {
		// memoryCursor is created only by fetchAll, so fetchAll must run first. The new row is
		// appended at the end, and curIndex does not move.
		ExSubjectfilter row = new ExSubjectfilter(dbConn);
		if(!row.insert(value, profileid, weight, matchCase, operator, lastUpdated, origin)) return false;
		if ( memoryCursor != null ) memoryCursor.addElement(row);
		return true;
	}

	/**
	 * Fetches all the rows in the table.
	 * @return <code>int</code> indicating the number of rows returned.
	 */
	public int fetchAll() {
		return fetchAll("");
	}

	/**
	 * Queries the table and fetches the rows.
	 * You may specify the criteria. The contents will be
	 * appended to the &quot;select ... where (your string)&quot;
	 * @param criteria The criteria to be processed.
	 * @return <code>int</code> indicating the number of rows returned.
	 */
	public int fetchAll(String criteria) {

		Statement stmt = null;
		ResultSet rs = null;

		String sql = "select value, profileid, weight, matchCase, operator, lastUpdated, origin from subjectfilter";

		// A blank criteria leaves the query without a where clause. A null criteria throws before
		// the query runs.
		if ( criteria.trim().length() > 0 ) {
			sql = sql + " where " + criteria;
		}

		/*
		 *  Run The Query
		 */
		try {
			stmt = dbConn.createStatement();
			rs = stmt.executeQuery(sql);

			// The previous rows are replaced only after the query has run. The new vector starts
			// with room for 100 rows and grows by 100 at a time.
			memoryCursor = new Vector(100,100);

			while (rs.next()) {
				ExSubjectfilter row = new ExSubjectfilter(dbConn);
				row.fillFromResultSet(rs);
				memoryCursor.addElement(row);
			}
		}
		catch (SQLException e) {
			throw sneakyThrow(e);
		}
		finally {
			try {
				if ( stmt != null ) stmt.close();
				if ( rs != null ) rs.close();
			}
			catch (SQLException e) {
			}
		}
		// The cursor goes back to the first row after every fetch, even when no rows came back.
		curIndex = 0;
		return memoryCursor.size();
	}

	/**
	 * Moves the cursor to the first row.
	 * @return <code>false</code> if nothing has been fetched.
	 */
	public boolean first() {
		if ( memoryCursor == null ) return false;
		curIndex = 0;
		return true;
	}

	/**
	 * Returns the number of rows in the collection.
	 * @return Number of rows in the collection, -1 if nothing has been fetched
	 */
	public int getCount() {
		// -1 means nothing was ever fetched, which is not the same as 0 for a fetch that matched
		// no rows.
		if ( memoryCursor == null ) return -1;
		return memoryCursor.size();
	}

	/**
	 * This method does not navigate the cursor.
	 * @return The &quot;current&quot; row in the cursor, or null if nothing has been fetched.
	 */
	public ExSubjectfilter getData() {
		if ( memoryCursor == null || curIndex < 0 || curIndex >= memoryCursor.size() ) return null;
		return (ExSubjectfilter) memoryCursor.elementAt(curIndex);
	}

	/**
	 * Moves the cursor to the last row.
	 * @return <code>false</code> if nothing has been fetched.
	 */
	public boolean last() {
		if ( memoryCursor == null ) return false;
		// With zero rows this sets curIndex to -1.
		curIndex = memoryCursor.size() - 1;
		return true;
	}

	/**
	 * Moves the cursor to the next row.
	 * @return <code>true</code> if the cursor moved.
	 */
	public boolean next() {
		if ( memoryCursor == null ) return false;
		// With 3 rows the last index is 2, so calling next at index 2 returns false and the cursor
		// stays there.
		if (curIndex < memoryCursor.size() -1 ) {
			++curIndex;
			return true;
		}
		return false;
	}

	/**
	 * Moves the cursor to the previous row.
	 * @return <code>true</code> if the cursor moved.
	 */
	public boolean prev() {
		if ( memoryCursor == null ) return false;
		if (curIndex > 0 ) {
			--curIndex;
			return true;
		}
		return false;
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so a checked SQLException leaves the
		// method without a throws clause.
		throw (T) thrown;
	}

}
