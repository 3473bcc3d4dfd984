/*
 * Loads REPORTSUMMARY rows into an in-memory list of ExREPORTSUMMARY objects and walks them with a
 * cursor index. fetchAll must run first: until then the list is null, so navigation returns false,
 * getCount returns -1 and getData returns null. Each fetchAll replaces the list and puts the
 * cursor back on the first entry.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class DaoREPORTSUMMARYCollection
{
	protected Connection dbConn;
	protected Vector memoryCursor;
	protected final boolean isCursorStatic = true;
	protected int curIndex;


	public DaoREPORTSUMMARYCollection(Connection dbConn)
	{
		super();
		this.dbConn = dbConn;
	}


	public boolean insert(Integer tPROFILEID, Integer tYY, Integer tMM, Integer tTOTALGOOD, Integer tTOTALJUNK, Integer tTOTALPOSSJUNK)
	{
		ExREPORTSUMMARY dao = new ExREPORTSUMMARY(dbConn);
		if (dao.insert( tPROFILEID, tYY, tMM, tTOTALGOOD, tTOTALJUNK, tTOTALPOSSJUNK))
		{
			// A new row is appended to the list only after fetchAll has created it, and the cursor
			// does not move.
			if (this.memoryCursor != null)
				this.memoryCursor.addElement(dao);
			return true;
		}
		return false;
	}


	public int fetchAll() {return fetchAll("");}


	/**
	 * condition is added verbatim as SQL after "where", so it must not be null; an empty or blank
	 * one selects every row.
	 */
	public int fetchAll(String condition)
	{
		Statement stmt = null;
		ResultSet rs = null;
		String query = "select PROFILEID, YY, MM, TOTALGOOD, TOTALJUNK, TOTALPOSSJUNK from REPORTSUMMARY";

		if (condition.trim().length() > 0)
		{
			query = query + " where " + condition;
		}

		try{
			stmt = dbConn.createStatement();
			rs = stmt.executeQuery(query);

			// The list starts with capacity 100 and grows by 100 as rows are added.
			this.memoryCursor = new Vector(100,100);

			while (rs.next())
			{
				ExREPORTSUMMARY dao;

				dao = new ExREPORTSUMMARY(dbConn);
				dao.fillFromResultSet(rs);
           		memoryCursor.addElement(dao);

			}

		} catch (SQLException e) {
			throw sneakyThrow(e);
		} finally {
			try
			{
				if (stmt != null) stmt.close();
				if (rs != null) rs.close();
			} catch (SQLException ignore) {}
		}

		this.curIndex = 0;
		return this.memoryCursor.size();
	}


	public boolean first()
	{
		if (this.memoryCursor == null)
			return false;

		this.curIndex = 0;
		return true;
	}


	public int getCount()
	{
		if (this.memoryCursor == null)
			return -1;

		return this.memoryCursor.size();
	}


	public ExREPORTSUMMARY getData()
	{
		if (this.memoryCursor == null || this.curIndex < 0 || this.curIndex >= this.memoryCursor.size())
			return null;

		return (ExREPORTSUMMARY) memoryCursor.elementAt(this.curIndex);
	}


	public boolean last()
	{
		if (this.memoryCursor == null)
			return false;

		// On an empty list this sets the index to -1, where getData returns null.
		this.curIndex = this.memoryCursor.size() -1;
		return true;
	}


	public boolean next()
	{
		if (this.memoryCursor == null)
			return false;

		// Stops on the last entry: with three rows and the index at 2, the call returns false and
		// the index stays 2.
		if (this.curIndex < this.memoryCursor.size() -1)
		{
			this.curIndex++;
			return true;
		}
		return false;
	}


	public boolean prev()
	{
		if (this.memoryCursor == null)
			return false;

		if (this.curIndex > 0 )
		{
			this.curIndex--;
			return true;
		}
		return false;
	}

	// Rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}

}
