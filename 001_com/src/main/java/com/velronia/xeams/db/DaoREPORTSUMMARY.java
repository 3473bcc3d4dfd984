/*
 * Maps one REPORTSUMMARY row onto the inherited VOREPORTSUMMARY fields. It holds a connection and
 * SQL string fields like the other row classes but offers only populate.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DaoREPORTSUMMARY extends VOREPORTSUMMARY{
	
	protected Connection dbConn;
	protected boolean valid;
	protected boolean readOnly;
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;

	public DaoREPORTSUMMARY(Connection dbConn){
		this.dbConn = dbConn;
		readOnly = false;
		dirty = false;
		valid = false;
	}
	public DaoREPORTSUMMARY(){
		this.dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}



	public final void populate(ResultSet rs) throws SQLException{
		PROFILEID = new Integer(rs.getInt("PROFILEID"));
		// The row is identified by three columns, PROFILEID, YY and MM, and each is saved in its
		// org_ field as read. SQL NULL in any integer column arrives as 0.
		org_PROFILEID = PROFILEID;
		YY = new Integer(rs.getInt("YY"));
		org_YY = YY;
		MM = new Integer(rs.getInt("MM"));
		org_MM = MM;
		TOTALGOOD = new Integer(rs.getInt("TOTALGOOD"));
		TOTALJUNK = new Integer(rs.getInt("TOTALJUNK"));
		TOTALPOSSJUNK = new Integer(rs.getInt("TOTALPOSSJUNK"));
	}

}
