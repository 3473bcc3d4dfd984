/*
 * Maps one HONEYPOTIP row, keyed by the integer HIP, onto the inherited VOHONEYPOTIP fields and
 * offers delete, load by key and update over a JDBC connection. populate copies a result row into
 * the fields and records the key as read in org_HIP. update uses org_HIP in its WHERE clause, so
 * an object must be loaded or populated before update can find its row. Each operation builds its
 * SQL text on first use and caches it in the instance. An instance built without a connection is
 * read-only, and every operation returns false without touching the database.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DaoHONEYPOTIP extends VOHONEYPOTIP{
	
	protected Connection dbConn;
	/**
	 * Set true after a load that reaches the database or after an update, and false after a delete
	 * or a load that throws.
	 */
	protected boolean valid;
	/**
	 * True only for the no-argument constructor; it makes delete, load and update return false at
	 * once.
	 */
	protected boolean readOnly;
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;

	public DaoHONEYPOTIP(Connection dbConn){
		this.dbConn = dbConn;
		readOnly = false;
		dirty = false;
		valid = false;
	}
	public DaoHONEYPOTIP(){
		this.dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}



	public final boolean delete() throws SQLException{

		if(readOnly)
			return( false );

		PreparedStatement pstmt = null;
		if(dbConn == null)
			return( false );

		if(deleteSQLString == null){
			StringBuffer sqlBuffer = new StringBuffer(512);
			sqlBuffer.append("DELETE from HONEYPOTIP ");
			sqlBuffer.append(" where  HIP = ?  ");
			deleteSQLString = sqlBuffer.toString();
		}

		try{
			pstmt = dbConn.prepareStatement(deleteSQLString);
			// A null HIP binds SQL NULL, and HIP = NULL matches no row, so nothing is deleted. The
			// update count is ignored, so true is still returned.
			if(HIP == null) pstmt.setNull(1, Types.INTEGER);
			else pstmt.setInt(1, HIP.intValue());

			pstmt.executeUpdate();
			pstmt.close();
			valid= false;
		}catch(SQLException sqle){
			throw sqle;
		}finally{
			try{
				if(pstmt != null)
					pstmt.close();
			}catch(SQLException sqle){}
		}
		return(true);
	}
	public final boolean load(Integer hip0) throws SQLException{

		if(readOnly)
			return( false);

		PreparedStatement pstmt = null;
		boolean hasMoreElements = false;
		ResultSet crs = null;
		if(dbConn == null)
			return( false );
		if(selectSQLString == null){
			StringBuffer sqlBuffer = new StringBuffer(512);
			sqlBuffer.append("Select HIP, IPADDRESS, REASON, SCORE, LASTUPDATED, PROFILEID");
			sqlBuffer.append(" from HONEYPOTIP");
			sqlBuffer.append(" where  HIP = ? ");
			selectSQLString = sqlBuffer.toString();
		}
		try{
			pstmt = dbConn.prepareStatement(selectSQLString);
			if(hip0 == null) pstmt.setNull(1, Types.INTEGER);
			else pstmt.setInt(1, hip0.intValue());
			crs = pstmt.executeQuery();
			// Only the first matching row is read. A false result with valid set true means the
			// key matched nothing.
			if(crs.next()){
				populate(crs);
				hasMoreElements = true;
			}
		}catch(SQLException sqle){
			valid = false;
			dirty = false;
			throw sqle;
		}finally{
			try{
				if(crs != null)
					crs.close();
				if(pstmt != null)
					pstmt.close();
			}catch(SQLException sqle){}
		}
		valid = true;
		dirty = false;
		return( hasMoreElements );
	}

	public final void populate(ResultSet rs) throws SQLException{
		// getInt returns 0 for SQL NULL, so a null SCORE or PROFILEID column arrives as 0, not
		// null.
		HIP = new Integer(rs.getInt("HIP"));
		// org_HIP keeps the key as read so that update can target this row.
		org_HIP = HIP;
		IPADDRESS = rs.getString("IPADDRESS");
		REASON = rs.getString("REASON");
		SCORE = new Integer(rs.getInt("SCORE"));
		LASTUPDATED = rs.getTimestamp("LASTUPDATED");
		PROFILEID = new Integer(rs.getInt("PROFILEID"));
	}
	public final boolean update() throws SQLException {
		if(readOnly)
			return( false);

		PreparedStatement pstmt = null;
		if(dbConn == null)
			return( false );

		if(updateSQLString == null){
			StringBuffer sqlBuffer = new StringBuffer(512);
			sqlBuffer.append("UPDATE HONEYPOTIP ");
			sqlBuffer.append(" set IPADDRESS = ? , REASON = ? , SCORE = ? , LASTUPDATED = ? , PROFILEID = ?  ");
			sqlBuffer.append(" where  HIP = ?  ");
			updateSQLString = sqlBuffer.toString();
		}

		try{
			pstmt = dbConn.prepareStatement(updateSQLString);

			if(IPADDRESS == null) pstmt.setNull(1, Types.VARCHAR);
			else pstmt.setString(1, IPADDRESS);
			if(REASON == null) pstmt.setNull(2, Types.VARCHAR);
			else pstmt.setString(2, REASON);
			if(SCORE == null) pstmt.setNull(3, Types.INTEGER);
			else pstmt.setInt(3, SCORE.intValue());
			if(LASTUPDATED == null) pstmt.setNull(4, Types.TIMESTAMP);
			else pstmt.setTimestamp(4, LASTUPDATED);
			if(PROFILEID == null) pstmt.setNull(5, Types.INTEGER);
			else pstmt.setInt(5, PROFILEID.intValue());
			// The WHERE key is org_HIP, not HIP, and HIP is not in the SET list, so changing HIP
			// does not renumber the row.
			if(org_HIP == null) pstmt.setNull(6, Types.INTEGER);
			else pstmt.setInt(6, org_HIP.intValue());
			pstmt.executeUpdate();
			pstmt.close();
		}catch(SQLException sqle){
			throw sqle;
		}finally{
			try{
				if(pstmt != null)
					pstmt.close();
			}catch(SQLException sqle){}
		}
		// If the statement throws, execution never gets here, and the flags and org_HIP keep their
		// earlier values.
		org_HIP = HIP;
		valid = true;
		dirty = false;
		return( true );
	}

}
