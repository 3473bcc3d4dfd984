package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 *
 * Collection class
 *
 * This class is designed to store and retrieve multiple rows to/from a table
 *
 * HOW TO USE
 * 1. call fetchAll() or fetchAll("<where clause>")
 * 2. In a loop, call getData() to process the current row and next() to move on
 *    - next() returns false when it is at the end
 *
 */

public class DaoSenderfilterCollection
{
	protected Connection dbConn;

	protected Vector memoryCursor;
	protected int curIndex;

	protected final boolean isCursorStatic = true;

	/**
	 * Constructors
	 */
	public DaoSenderfilterCollection(
		Connection conn)
	{
		dbConn   = conn;
	}


	/**
	 * Add an element to the collection
	 */
	public boolean insert(
		String     m_value,
		Integer    m_profileid,
		Integer    m_weight,
		String     m_matchCase,
		Integer    m_operator,
		Timestamp  m_lastUpdated,
		Integer    m_origin )
	{

			ExSenderfilter daoBase = new ExSenderfilter(dbConn);

			boolean result = daoBase.insert(
												m_value,
												m_profileid,
												m_weight,
												m_matchCase,
												m_operator,
												m_lastUpdated,
												m_origin );

			if (result) {
				if (memoryCursor == null) {
					memoryCursor = new Vector(100,100);
				}
				memoryCursor.addElement(daoBase);
				return true;
			}

			return false;

	}



	/**
	 * Query the DB and store the result set
	 */
	public int fetchAll() {
		return fetchAll("");
	}

	/**
	 * Query the DB and store the result set
	 */
	@SneakyThrows
	public int fetchAll(String whereClause) {

		Statement   sStat = null;
		ResultSet   rs = null;

		String sql = "select value, profileid, weight, matchCase, operator, lastUpdated, origin from senderfilter";

		if (whereClause.trim().length() > 0) {
			sql += " where " + whereClause;
		}

		try {
			sStat = dbConn.createStatement();

			rs = sStat.executeQuery(sql);

			memoryCursor = new Vector(100,100);

			while (rs.next()) {
				ExSenderfilter data = new ExSenderfilter(dbConn);
				data.fillFromResultSet(rs);
				memoryCursor.addElement(data);
			}
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (sStat != null) {
					sStat.close();
				}

				if (rs != null) {
					rs.close();
				}

			}
			catch (SQLException SQLE) {}
		}

		curIndex = 0;

		return memoryCursor.size();

	}

	/**
	 * Point to the first record
	 */
	public boolean first() {
		if (memoryCursor == null) {
			return false;
		}
		else {
			curIndex = 0;
			return true;
		}
	}

	/**
	 * Get the number of elements found in the DB query
	 */
	public int getCount() {
		if (memoryCursor == null) {
			return -1;
		}
		else {
			return memoryCursor.size();
		}
	}

	/**
	 * return the current object
	 */
	public ExSenderfilter getData() {

		if (memoryCursor == null || curIndex < 0 || curIndex >= memoryCursor.size()) {
			return null;
		}

		return (ExSenderfilter) memoryCursor.elementAt(curIndex);
	}

	/**
	 * Point to the last record
	 */
	public boolean last() {
		if (memoryCursor == null) {
			return false;
		}
		else {
			curIndex = memoryCursor.size() - 1;
			return true;
		}
	}

	/**
	 * Point to the next record
	 */
	public boolean next() {

		if (memoryCursor == null) {
			return false;
		}

		if (curIndex < memoryCursor.size() - 1) {
			curIndex++;
			return true;
		}

		return false;
	}

	/**
	 * Point to the previous record
	 */
	public boolean prev() {

		if (memoryCursor == null) {
			return false;
		}

		if (curIndex > 0) {
			curIndex--;
			return true;
		}

		return false;
	}

}
