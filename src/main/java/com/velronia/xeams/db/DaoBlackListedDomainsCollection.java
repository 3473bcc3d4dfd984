/*
 * Holds blackListedDomains rows in an in-memory list with a movable cursor. fetchAll queries the
 * table once, fills an ExBlackListedDomains per row, stores them and rewinds curIndex to 0. The
 * navigation methods and getData then read that list. insert creates the row through
 * ExBlackListedDomains and adds it to the list only after some fetchAll has created one.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class DaoBlackListedDomainsCollection {
	protected Connection dbConn;
	/**
	 * Null until fetchAll first runs, which is how the other methods tell "not loaded" from
	 * "loaded but empty".
	 */
	protected Vector memoryCursor;
	protected int curIndex;
	protected final boolean isCursorStatic = true;

	public DaoBlackListedDomainsCollection(java.sql.Connection JdbcConnection) {
		dbConn = JdbcConnection;
	}

	public boolean insert(Integer profileid, String domainName,
			java.sql.Timestamp lastUpdated, Integer origin) {
		ExBlackListedDomains ext = new ExBlackListedDomains(dbConn);
		if (ext.insert(profileid, domainName, lastUpdated, origin)) {
			if (memoryCursor != null)
				memoryCursor.addElement(ext);
			return true;
		}
		return false;

	}

	public int fetchAll() {
		return fetchAll("");
	}

	/**
	 * Raw SQL text appended after " where "; a blank clause selects every row.
	 */
	public int fetchAll(String whereClause) {
		Statement statement = null;
		ResultSet resultSet = null;
		ExBlackListedDomains ext;

		String sql = "select "
				+ "profileid, domainName, lastUpdated, origin"
				+ " from blackListedDomains";
		if (whereClause.trim().length() > 0)
			sql = sql + " where " + whereClause;

		try {
			statement = dbConn.createStatement();
			resultSet = statement.executeQuery(sql);

			// Initial capacity 100, growing in steps of 100.
			memoryCursor = new Vector(100, 100);
			while (resultSet.next()) {
				ext = new ExBlackListedDomains(dbConn);
				ext.fillFromResultSet(resultSet);
				memoryCursor.addElement(ext);
			}
		} catch (SQLException e) {
			throw rethrow(e);
		} finally {
			try {
				if (statement != null)
					statement.close();
				if (resultSet != null)
					resultSet.close();
			} catch (SQLException e) {
			}
		}			

		// Set even for an empty result, where getData then returns null.
		curIndex = 0;
		return memoryCursor.size();
	}

	public boolean first() {
		if (memoryCursor == null)
			return false;

		curIndex = 0;
		return true;
	}

	public int getCount() {
		if (memoryCursor == null)
			return -1;

		return memoryCursor.size();
	}

	public ExBlackListedDomains getData() {
		if (memoryCursor == null || curIndex < 0 || curIndex >= memoryCursor.size())
			return null;

		return (ExBlackListedDomains) memoryCursor.elementAt(curIndex);
	}

	public boolean last() {
		if (memoryCursor == null)
			return false;

		// An empty list leaves curIndex at -1, so getData returns null.
		curIndex = memoryCursor.size() - 1;
		return true;
	}

	public boolean next() {
		if (memoryCursor == null)
			return false;

		// Example: with 2 rows and curIndex 1, next returns false and the cursor stays on the last
		// row.
		if (curIndex < (memoryCursor.size() - 1)) {
			curIndex++;
			return true;
		}

		return false;
	}

	public boolean prev() {
		if (memoryCursor == null)
			return false;

		if (curIndex > 0) {
			curIndex--;
			return true;
		}

		return false;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T, inferred as RuntimeException, is erased, so the checked
		// exception is thrown as is without being declared.
		throw (T) thrown;
	}
}
