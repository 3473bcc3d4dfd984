/*
 * Maps one REPORTSUMMARY row, keyed by PROFILEID, YY and MM, onto the inherited fields, and reads,
 * inserts, updates and deletes it through prepared statements on the given connection. Each SQL
 * text is built once per instance on first use and kept in its field. fetchByPk, insert and post
 * record the key the row now has in the org_ fields. post and delete match on that recorded key,
 * so a key field can be changed in memory and the stored row is still found. SQLExceptions from
 * the write methods and fillFromResultSet propagate unchecked through sneakyThrow.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DaoREPORTSUMMARY extends VOREPORTSUMMARY
{
	protected Connection dbConn;
	/**
	 * valid becomes true only after a fetch that found a row or after a successful insert or post,
	 * and delete clears it.
	 */
	protected boolean valid;
	protected boolean readOnly;

	/**
	 * Cached SQL texts stay null until the matching method first runs; whatever the get...String
	 * builders return at that moment is reused for the life of the object.
	 */
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;


	public DaoREPORTSUMMARY(Connection dbConn)
	{
		super();
		this.dbConn = dbConn;
		this.readOnly = false;
		this.dirty = false;
		this.valid = false;
	}


	/**
	 * With no connection the object is read-only: delete, fetchByPk, insert and post all return
	 * false at once, so it can only carry values.
	 */
	public DaoREPORTSUMMARY()
	{
		super();
		this.dbConn = null;
		this.readOnly = true;
		this.dirty = false;
		this.valid = false;
	}


	public boolean isDirty() {return dirty;}
	public boolean isValid() {return valid;}


	public boolean delete()
	{
		if (readOnly)
		return false;


		PreparedStatement stmt = null;
		if (dbConn == null)
			return false;

		if (deleteSQLString == null)
		{
			deleteSQLString = getDeleteString();
		}

		try
		{
			stmt = dbConn.prepareStatement(deleteSQLString);

			// A row that was read or saved is deleted by the key it was read or saved under, as
			// update does; a row built with the setters alone, by the key it holds.
			Integer profileid = org_PROFILEID != null ? org_PROFILEID : PROFILEID;
			Integer yy = org_YY != null ? org_YY : YY;
			Integer mm = org_MM != null ? org_MM : MM;
			if (profileid == null)
				stmt.setNull(1,java.sql.Types.INTEGER);
			else
				stmt.setInt(1,profileid.intValue());

			if (yy == null)
				stmt.setNull(2,java.sql.Types.INTEGER);
			else
				stmt.setInt(2,yy.intValue());

			if (mm == null)
				stmt.setNull(3,java.sql.Types.INTEGER);
			else
				stmt.setInt(3,mm.intValue());


			// The affected row count is not checked, so true is returned even when no row matched
			// the key.
			stmt.executeUpdate();
			stmt.close();

			// dirty and the org_ keys are left as they were.
			valid = false;


		} catch (SQLException e) {
			throw sneakyThrow(e);
		} finally {
			try
			{
				if (stmt != null) stmt.close();
			} catch (SQLException ignore) {}
		}

		return true;

	}


	/**
	 * Binds the three arguments in the select's placeholder order, loads the first matching row
	 * into this object and returns whether one was found; with no match the fields keep their old
	 * values but valid becomes false.
	 */
	public boolean fetchByPk(Integer tPROFILEID,Integer tYY,Integer tMM)
		throws SQLException
	{
		if (readOnly)
		return false;


		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		if (dbConn == null)
			return false;

		if (selectSQLString == null)
		{
			selectSQLString = getSelectString();
		}

		try
		{
			stmt = dbConn.prepareStatement(selectSQLString);

			if (tPROFILEID == null)
				stmt.setNull(1,java.sql.Types.INTEGER);
			else
				stmt.setInt(1,tPROFILEID.intValue());

			if (tYY == null)
				stmt.setNull(2,java.sql.Types.INTEGER);
			else
				stmt.setInt(2,tYY.intValue());

			if (tMM == null)
				stmt.setNull(3,java.sql.Types.INTEGER);
			else
				stmt.setInt(3,tMM.intValue());


			rs = stmt.executeQuery();

			if (rs.next())
			{
				fillFromResultSet(rs);
				result = true;

			}

		} catch (SQLException e) {
			// A failed query leaves the object marked neither valid nor dirty before the exception
			// is rethrown.
			valid = false;
			dirty = false;
			throw e;
		} finally {
			try
			{
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
			} catch (SQLException ignore) {}
		}

		valid = result;
		dirty = false;

		return result;

	}


	/**
	 * Copies all six columns by name from the current row without advancing the cursor, and
	 * records the key as the org_ values so later post or delete calls address this row. JDBC
	 * getInt returns 0 for SQL NULL, so a null column arrives here as 0, never as null. Any
	 * failure is rethrown unchanged.
	 */
	public void fillFromResultSet(ResultSet rs)
	{
		try {


			this.PROFILEID = new Integer(rs.getInt("PROFILEID"));
			this.org_PROFILEID = this.PROFILEID;


			this.YY = new Integer(rs.getInt("YY"));
			this.org_YY = this.YY;


			this.MM = new Integer(rs.getInt("MM"));
			this.org_MM = this.MM;


			this.TOTALGOOD = new Integer(rs.getInt("TOTALGOOD"));


			this.TOTALJUNK = new Integer(rs.getInt("TOTALJUNK"));


			this.TOTALPOSSJUNK = new Integer(rs.getInt("TOTALPOSSJUNK"));


		} catch (Throwable t) {throw sneakyThrow(t);}
	}


	protected String getSelectString()
	{
		StringBuffer sb = new StringBuffer(512);

		sb.append("Select PROFILEID, YY, MM, TOTALGOOD, TOTALJUNK, TOTALPOSSJUNK");
		sb.append(" from REPORTSUMMARY");
		// The placeholder order of this where clause, PROFILEID then YY then MM, is what fetchByPk
		// and delete bind to indexes 1 to 3.
		sb.append(" where  PROFILEID = ? and YY = ? and MM = ? ");

		return sb.toString();
	}

	protected String getInsertString()
	{
		StringBuffer sb = new StringBuffer(512);

		sb.append("INSERT INTO REPORTSUMMARY ");
		sb.append(" (PROFILEID, YY, MM, TOTALGOOD, TOTALJUNK, TOTALPOSSJUNK) ");
		sb.append(" values(?, ?, ?, ?, ?, ?) ");


		return sb.toString();
	}

	protected String getUpdateString()
	{
		StringBuffer sb = new StringBuffer(512);

		sb.append("UPDATE REPORTSUMMARY ");
		// Indexes 1 to 6 take the new values and 7 to 9 the key to match, so a key field changed
		// in memory moves the stored row to the new key.
		sb.append(" set PROFILEID = ? , YY = ? , MM = ? , TOTALGOOD = ? , TOTALJUNK = ? , TOTALPOSSJUNK = ?  ");
		sb.append(" where  PROFILEID = ? and YY = ? and MM = ?  ");

		return sb.toString();
	}

	protected String getDeleteString()
	{
		StringBuffer sb = new StringBuffer(512);

		sb.append("DELETE from REPORTSUMMARY ");
		sb.append(" where  PROFILEID = ? and YY = ? and MM = ?  ");


		return sb.toString();
	}

	/**
	 * Writes all six fields, null ones as SQL NULL, then marks the object valid and clean and
	 * takes the inserted key as the org_ key for later post and delete calls.
	 */
	public boolean insert()
	{
		if (readOnly)
		return false;


		PreparedStatement stmt = null;

		if (dbConn == null)
			return false;

		try
		{
			if (insertSQLString == null)
			{
				insertSQLString = getInsertString();
			}

			stmt = dbConn.prepareStatement(insertSQLString);

			// PROFILEID
			if (PROFILEID == null)
				stmt.setNull(1,java.sql.Types.INTEGER);
			else
				stmt.setInt(1,PROFILEID.intValue());
			// YY
			if (YY == null)
				stmt.setNull(2,java.sql.Types.INTEGER);
			else
				stmt.setInt(2,YY.intValue());
			// MM
			if (MM == null)
				stmt.setNull(3,java.sql.Types.INTEGER);
			else
				stmt.setInt(3,MM.intValue());
			// TOTALGOOD
			if (TOTALGOOD == null)
				stmt.setNull(4,java.sql.Types.INTEGER);
			else
				stmt.setInt(4,TOTALGOOD.intValue());
			// TOTALJUNK
			if (TOTALJUNK == null)
				stmt.setNull(5,java.sql.Types.INTEGER);
			else
				stmt.setInt(5,TOTALJUNK.intValue());
			// TOTALPOSSJUNK
			if (TOTALPOSSJUNK == null)
				stmt.setNull(6,java.sql.Types.INTEGER);
			else
				stmt.setInt(6,TOTALPOSSJUNK.intValue());


			stmt.executeUpdate();
			stmt.close();

			valid = true;
			dirty = false;

			org_PROFILEID = PROFILEID;
			org_YY = YY;
			org_MM = MM;

		} catch (SQLException e) {
			throw sneakyThrow(e);
		} finally {
			try
			{
				if (stmt != null) stmt.close();
			} catch (SQLException ignore) {}
		}

		return true;
	}

	/**
	 * Sets all six fields, overwriting any earlier values, then runs the plain insert.
	 */
	public boolean insert(Integer tPROFILEID, Integer tYY, Integer tMM, Integer tTOTALGOOD, Integer tTOTALJUNK, Integer tTOTALPOSSJUNK)
	{
		this.PROFILEID = tPROFILEID;
		this.YY = tYY;
		this.MM = tMM;
		this.TOTALGOOD = tTOTALGOOD;
		this.TOTALJUNK = tTOTALJUNK;
		this.TOTALPOSSJUNK = tTOTALPOSSJUNK;
		return this.insert();
	}



	/**
	 * Example: after fetching key 5, 7, 3 and setting MM to 4, the set clause binds 5, 7, 4 and
	 * the where clause 5, 7, 3, so the stored row gets the new key; org_MM then becomes 4, and a
	 * second post targets the moved row.
	 */
	public boolean post()
	{
		if (readOnly)
		return false;


		PreparedStatement stmt = null;

		if (dbConn == null)
			return false;

		if (updateSQLString == null)
		{
			updateSQLString = getUpdateString();
		}

		try
		{
			stmt = dbConn.prepareStatement(updateSQLString);

			// PROFILEID
			if (PROFILEID == null)
				stmt.setNull(1,java.sql.Types.INTEGER);
			else
				stmt.setInt(1,PROFILEID.intValue());
			// YY
			if (YY == null)
				stmt.setNull(2,java.sql.Types.INTEGER);
			else
				stmt.setInt(2,YY.intValue());
			// MM
			if (MM == null)
				stmt.setNull(3,java.sql.Types.INTEGER);
			else
				stmt.setInt(3,MM.intValue());
			// TOTALGOOD
			if (TOTALGOOD == null)
				stmt.setNull(4,java.sql.Types.INTEGER);
			else
				stmt.setInt(4,TOTALGOOD.intValue());
			// TOTALJUNK
			if (TOTALJUNK == null)
				stmt.setNull(5,java.sql.Types.INTEGER);
			else
				stmt.setInt(5,TOTALJUNK.intValue());
			// TOTALPOSSJUNK
			if (TOTALPOSSJUNK == null)
				stmt.setNull(6,java.sql.Types.INTEGER);
			else
				stmt.setInt(6,TOTALPOSSJUNK.intValue());


			// When the row was never read or saved, the org_ value is null and the current field
			// serves as the key.
			if (org_PROFILEID == null && PROFILEID == null)
				stmt.setNull(7,java.sql.Types.INTEGER);
			else
				stmt.setInt(7,(org_PROFILEID != null ? org_PROFILEID : PROFILEID).intValue());


			if (org_YY == null && YY == null)
				stmt.setNull(8,java.sql.Types.INTEGER);
			else
				stmt.setInt(8,(org_YY != null ? org_YY : YY).intValue());


			if (org_MM == null && MM == null)
				stmt.setNull(9,java.sql.Types.INTEGER);
			else
				stmt.setInt(9,(org_MM != null ? org_MM : MM).intValue());


			stmt.executeUpdate();
			stmt.close();

		} catch (SQLException e) {
			throw sneakyThrow(e);
		} finally {
			try
			{
				if (stmt != null) stmt.close();
			} catch (SQLException ignore) {}
		}

		// Reached only when the update did not throw; since the row count is not checked, this
		// runs even if nothing matched.
		org_PROFILEID = PROFILEID;
		org_YY = YY;
		org_MM = MM;

		valid = true;
		dirty = false;

		return true;
	}

	// Rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		// The cast to the type parameter is unchecked after erasure, so it never fails. At each
		// call T is inferred as RuntimeException, which lets the compiler accept a checked
		// exception, and the caller's throw keyword only satisfies flow analysis.
		throw (T) t;
	}

}
