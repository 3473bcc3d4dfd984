/*
 * Maps one REPORTS row onto the inherited VOREPORTS fields. populate copies a result row in, and
 * insert writes a new row and reads back the generated RID. The insert runs in its own transaction
 * on the shared connection: auto-commit goes off first and back on at the end, whether the insert
 * commits or rolls back. Without a connection the instance is read-only and insert returns false.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DaoREPORTS extends VOREPORTS{
	
	protected Connection dbConn;
	protected boolean valid;
	protected boolean readOnly;
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;

	public DaoREPORTS(Connection dbConn){
		this.dbConn = dbConn;
		readOnly = false;
		dirty = false;
		valid = false;
	}
	public DaoREPORTS(){
		this.dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

	public final void populate(ResultSet rs) throws SQLException{
		// getInt returns 0 for SQL NULL, so null integer columns arrive as 0.
		RID = new Integer(rs.getInt("RID"));
		org_RID = RID;
		PROFILEID = new Integer(rs.getInt("PROFILEID"));
		DATEADDED = rs.getTimestamp("DATEADDED");
		REPORTDATE = rs.getDate("REPORTDATE");
		GOOD = new Integer(rs.getInt("GOOD"));
		JUNK = new Integer(rs.getInt("JUNK"));
		POSSJUNK = new Integer(rs.getInt("POSSJUNK"));
	}
	public final boolean insert() throws SQLException{

		if(readOnly)
			return( false );

		PreparedStatement pstmt = null;
		if(dbConn == null)
			return( false );

		try{
			// Auto-commit is switched off so the insert and the key read-back commit together. It
			// is set back to true afterwards, not to its earlier value.
			dbConn.setAutoCommit(false);
			if(insertSQLString == null){
				StringBuffer sqlBuffer = new StringBuffer(512);
				sqlBuffer.append("INSERT INTO REPORTS ");
				// RID is not written; its value comes from the generated keys read back below.
				sqlBuffer.append(" (PROFILEID, DATEADDED, REPORTDATE, GOOD, JUNK, POSSJUNK) ");
				sqlBuffer.append(" values(?, ?, ?, ?, ?, ?) ");
				insertSQLString = sqlBuffer.toString();
			}
			pstmt = dbConn.prepareStatement(insertSQLString, Statement.RETURN_GENERATED_KEYS);
			if(PROFILEID == null) pstmt.setNull(1, Types.INTEGER);
			else pstmt.setInt(1, PROFILEID.intValue());
			if(DATEADDED == null) pstmt.setNull(2, Types.TIMESTAMP);
			else pstmt.setTimestamp(2, DATEADDED);
			if(REPORTDATE == null) pstmt.setNull(3, Types.DATE);
			else pstmt.setDate(3, REPORTDATE);
			if(GOOD == null) pstmt.setNull(4, Types.INTEGER);
			else pstmt.setInt(4, GOOD.intValue());
			if(JUNK == null) pstmt.setNull(5, Types.INTEGER);
			else pstmt.setInt(5, JUNK.intValue());
			if(POSSJUNK == null) pstmt.setNull(6, Types.INTEGER);
			else pstmt.setInt(6, POSSJUNK.intValue());

			pstmt.executeUpdate();
			// RID is set to the key generated for this insert. If no key comes back, RID keeps its
			// previous value.
			ResultSet rs = pstmt.getGeneratedKeys();
			if(rs.next()){
				RID = new Integer(rs.getInt(1));
			}
			rs.close();
			pstmt.close();
			valid = true;
			dirty = false;
			org_RID = RID;
			dbConn.commit();
			dbConn.setAutoCommit(true);
		}catch(SQLException sqle){
			// Rollback undoes the insert before the exception is passed on, and auto-commit is
			// again forced to true.
			dbConn.rollback();
			dbConn.setAutoCommit(true);

			throw sqle;
		}finally{
			try{
				if(pstmt != null)
					pstmt.close();
			}catch(SQLException sqle){}
		}
		return( true );
	}

}
