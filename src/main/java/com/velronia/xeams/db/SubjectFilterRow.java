/*
 * Holds one subjectfilter row in fields, filled either from a caller-positioned ResultSet by load
 * or through the setters. insert writes those fields as a new subjectfilter row. insert binds all
 * seven fields in column order, sending SQL NULL for each null, over the connection passed to the
 * constructor. An object made with the no-arg constructor has no connection, so insert returns
 * false, though load and the accessors still work.
 */
package com.velronia.xeams.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class SubjectFilterRow  {

	private java.sql.Connection connection;
	/**
	 * Set only by the no-arg constructor; with it true, insert returns false before preparing any
	 * statement.
	 */
	private boolean readOnly;
	private String insertSQLString	= null;
	private String value 	;
	/**
	 * Written by its setter, by load and by insert, but no getter returns it.
	 */
	private Integer profileId 	;
	private Integer weight 	;
	private String matchCase 	;
	private Integer operator 	;
	private Timestamp lastUpdated 	;
	protected Integer origin 	;

	public SubjectFilterRow(java.sql.Connection dbConn) {
		this.connection = dbConn;
		readOnly = false;
	}

	public SubjectFilterRow() {
		connection = null;
		readOnly = true;
	}

	public final String getValue() { return value; }
	public final Integer getWeight() { return weight; }
	public final String getMatchCase() { return matchCase; }
	public final Integer getOperator() { return operator; }
	public final Timestamp getLastUpdated() { return lastUpdated; }
	public Integer getOrigin() { return origin; } 	

	public final void setValue(String v) { this.value = v; }
	public final void setProfileId(Integer v) { this.profileId = v; }
	public final void setWeight(Integer v) { this.weight = v; }
	public final void setMatchCase(String v) { this.matchCase = v; }
	public final void setOperator(Integer v) { this.operator = v; }
	public final void setLastUpdated(Timestamp v) { this.lastUpdated = v; }
	public final void setOrigin(Integer v) { this.origin = v; } 	

	/**
	 * Reads the row the result set is currently on, by column name, so all seven columns must be
	 * present. An integer column holding SQL NULL is loaded as 0 by getInt, and a later insert
	 * then writes 0 where NULL was.
	 */
	public final void load(ResultSet rset) throws SQLException {
		value = rset.getString("value");
		profileId = new Integer(rset.getInt("profileid"));
		weight = new Integer(rset.getInt("weight"));
		matchCase = rset.getString("matchCase");
		operator = new Integer(rset.getInt("operator"));
		lastUpdated = rset.getTimestamp("lastUpdated");
		origin = new Integer(rset.getInt("origin")); 	
	}

	/**
	 * Not final, so a subclass can replace it. No commit or rollback is done here, so the
	 * connection's own autocommit setting decides when the row becomes permanent. Failures such as
	 * constraint violations propagate as SQLException.
	 */
	public boolean insert() throws java.sql.SQLException {
		if (readOnly) return false;
		java.sql.PreparedStatement statement = null;
		if (connection == null) return false;
		try {
			if (insertSQLString == null) {
				StringBuffer sb = new StringBuffer(512);
				sb.append("INSERT INTO subjectfilter ");
				sb.append(" (value, profileid, weight, matchCase, operator, lastUpdated, origin) ");
				sb.append(" values(?, ?, ?, ?, ?, ?, ?) ");
				insertSQLString = sb.toString();
			}
			statement = connection.prepareStatement(insertSQLString);
			if (value == null)
				statement.setNull(1, Types.VARCHAR);
			else
				statement.setString(1, value);
			if (profileId == null)
				statement.setNull(2, Types.INTEGER);
			else
				statement.setInt(2, profileId);
			if (weight == null)
				statement.setNull(3, Types.INTEGER);
			else
				statement.setInt(3, weight);
			// A null matchCase is sent as a CHAR NULL, and a present one is bound as a string.
			if (matchCase == null)
				statement.setNull(4, Types.CHAR);
			else
				statement.setString(4, matchCase);
			if (operator == null)
				statement.setNull(5, Types.INTEGER);
			else
				statement.setInt(5, operator);
			if (lastUpdated == null)
				statement.setNull(6, Types.TIMESTAMP);
			else
				statement.setTimestamp(6, lastUpdated);
			if (origin == null)
				statement.setNull(7, Types.INTEGER);				
			else
				statement.setInt(7, origin); 	
			statement.executeUpdate();
			// The later close in finally is harmless, because JDBC makes closing an already closed
			// statement a no-op.
			statement.close();
		} catch (java.sql.SQLException se) {
			throw se;
		} finally {
			try { if (statement != null) statement.close(); } catch (java.sql.SQLException e){}
		}
		return true;
	}
}
