/*
 * Loads attachmentfilter rows into an in-memory list and moves a cursor over it. fetchAll runs one
 * SELECT, fills an ExAttachmentfilter from each row, replaces the list and puts the cursor on the
 * first slot. first, last, next and prev then move curIndex, and getData returns the row under it.
 * Until fetchAll has run, the cursor methods return false, null or -1. insert appends its new row
 * to the list only if a list already exists.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class DaoAttachmentfilterCollection {
	protected Connection dbConn;
	/**
	 * Null until the first fetchAll; each later fetchAll replaces it with a fresh list.
	 */
	protected Vector memoryCursor;
	protected int curIndex;
	protected final boolean isCursorStatic = true;

	public DaoAttachmentfilterCollection(java.sql.Connection JdbcConnection) {
		dbConn = JdbcConnection;
	}

	public boolean insert(String value, Integer profileid, Integer weight,
			String matchCase, Integer operator, java.sql.Timestamp lastUpdated,
			Integer origin) {
		ExAttachmentfilter ext = new ExAttachmentfilter(dbConn);
		if (ext.insert(value, profileid, weight, matchCase, operator,
				lastUpdated, origin)) {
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
	 * The clause is spliced after " where " as raw SQL text; an empty or all-blank clause reads
	 * the whole table.
	 */
	public int fetchAll(String whereClause) {
		Statement statement = null;
		ResultSet resultSet = null;
		ExAttachmentfilter ext;

		String sql = "select "
				+ "value, profileid, weight, matchCase, operator, lastUpdated, origin"
				+ " from attachmentfilter";
		if (whereClause.trim().length() > 0)
			sql = sql + " where " + whereClause;

		try {
			statement = dbConn.createStatement();
			resultSet = statement.executeQuery(sql);

			// Starts with room for 100 rows and grows by 100 at a time.
			memoryCursor = new Vector(100, 100);
			while (resultSet.next()) {
				ext = new ExAttachmentfilter(dbConn);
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

		// Reset even when nothing came back; on an empty list getData still returns null because
		// index 0 is out of range.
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
		// -1 tells "never fetched" apart from 0 for a fetch that found no rows.
		if (memoryCursor == null)
			return -1;

		return memoryCursor.size();
	}

	public ExAttachmentfilter getData() {
		if (memoryCursor == null || curIndex < 0 || curIndex >= memoryCursor.size())
			return null;

		return (ExAttachmentfilter) memoryCursor.elementAt(curIndex);
	}

	public boolean last() {
		if (memoryCursor == null)
			return false;

		// On an empty list this sets curIndex to -1, which getData rejects.
		curIndex = memoryCursor.size() - 1;
		return true;
	}

	public boolean next() {
		if (memoryCursor == null)
			return false;

		// Example: with 3 rows and curIndex at 2 there is no next row, so the index stays and
		// false is returned.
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
		// T is inferred as RuntimeException at each call site and the cast is erased, so a checked
		// exception passes out without a throws clause; the return type only lets callers write
		// "throw rethrow(e)".
		throw (T) thrown;
	}
}
