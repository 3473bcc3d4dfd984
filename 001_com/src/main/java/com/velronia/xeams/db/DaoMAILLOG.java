/*
 * Maps one MAILLOG row, keyed by the integer LCID, onto the inherited VOMAILLOG fields. It offers
 * load by key, populate from a result row, insert and update over a JDBC connection. load and
 * populate set org_LCID to the key as read, and insert sets it to the key it wrote. update then
 * targets the row by that stored key, which lets a caller change LCID itself. SQL text for each
 * operation is built once per instance and cached. Without a connection the instance is read-only
 * and every operation returns false.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DaoMAILLOG extends VOMAILLOG{
	
	protected Connection dbConn;
	/**
	 * Set true after a successful load, insert or update; only a load that throws clears it.
	 */
	protected boolean valid;
	protected boolean readOnly;
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;

	public DaoMAILLOG(Connection dbConn){
		this.dbConn = dbConn;
		readOnly = false;
		dirty = false;
		valid = false;
	}
	public DaoMAILLOG(){
		this.dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}



	/**
	 * Returns true when a row with key lcid0 was found and copied in. A null key binds SQL NULL
	 * and finds nothing.
	 */
	public final boolean load(Integer lcid0) throws SQLException{

		if(readOnly)
			return( false);

		PreparedStatement pstmt = null;
		boolean hasMoreElements = false;
		ResultSet crs = null;
		if(dbConn == null)
			return( false );
		if(selectSQLString == null){
			StringBuffer sqlBuffer = new StringBuffer(512);
			sqlBuffer.append("Select LCID, DATEADDED, SUBJECT, SCORE, SENDERIP, DATASIZE, PROFILEID, MSGTYPE, LOCALFILENAME, PROCESSINGTIME");
			sqlBuffer.append(" from MAILLOG");
			sqlBuffer.append(" where  LCID = ? ");
			selectSQLString = sqlBuffer.toString();
		}
		try{
			pstmt = dbConn.prepareStatement(selectSQLString);
			if(lcid0 == null) pstmt.setNull(1, Types.INTEGER);
			else pstmt.setInt(1, lcid0.intValue());
			crs = pstmt.executeQuery();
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
		// This runs even when no row matched, so valid is true after any load that reached the
		// database and did not throw.
		valid = true;
		dirty = false;
		return( hasMoreElements );
	}

	public final void populate(ResultSet rs) throws SQLException{
		// A SQL NULL in SCORE, DATASIZE, PROFILEID or PROCESSINGTIME stays null, so update keeps it.
		LCID = new Integer(rs.getInt("LCID"));
		org_LCID = LCID;
		DATEADDED = rs.getTimestamp("DATEADDED");
		SUBJECT = rs.getString("SUBJECT");
		SCORE = new Integer(rs.getInt("SCORE"));
		if(rs.wasNull()) SCORE = null;
		SENDERIP = rs.getString("SENDERIP");
		DATASIZE = new Integer(rs.getInt("DATASIZE"));
		if(rs.wasNull()) DATASIZE = null;
		PROFILEID = new Integer(rs.getInt("PROFILEID"));
		if(rs.wasNull()) PROFILEID = null;
		MSGTYPE = rs.getString("MSGTYPE");
		LOCALFILENAME = rs.getString("LOCALFILENAME");
		PROCESSINGTIME = new Integer(rs.getInt("PROCESSINGTIME"));
		if(rs.wasNull()) PROCESSINGTIME = null;
	}
	/**
	 * The caller supplies LCID, and it is written as given; a null LCID is sent as SQL NULL.
	 */
	public final boolean insert() throws SQLException{

		if(readOnly)
			return( false );

		PreparedStatement pstmt = null;
		if(dbConn == null)
			return( false );

		try{
			if(insertSQLString == null){
				StringBuffer sqlBuffer = new StringBuffer(512);
				sqlBuffer.append("INSERT INTO MAILLOG ");
				sqlBuffer.append(" (LCID, DATEADDED, SUBJECT, SCORE, SENDERIP, DATASIZE, PROFILEID, MSGTYPE, LOCALFILENAME, PROCESSINGTIME) ");
				sqlBuffer.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
				insertSQLString = sqlBuffer.toString();
			}
			pstmt = dbConn.prepareStatement(insertSQLString);
			if(LCID == null) pstmt.setNull(1, Types.INTEGER);
			else pstmt.setInt(1, LCID.intValue());
			if(DATEADDED == null) pstmt.setNull(2, Types.TIMESTAMP);
			else pstmt.setTimestamp(2, DATEADDED);
			if(SUBJECT == null) pstmt.setNull(3, Types.VARCHAR);
			else pstmt.setString(3, SUBJECT);
			if(SCORE == null) pstmt.setNull(4, Types.INTEGER);
			else pstmt.setInt(4, SCORE.intValue());
			if(SENDERIP == null) pstmt.setNull(5, Types.VARCHAR);
			else pstmt.setString(5, SENDERIP);
			if(DATASIZE == null) pstmt.setNull(6, Types.INTEGER);
			else pstmt.setInt(6, DATASIZE.intValue());
			if(PROFILEID == null) pstmt.setNull(7, Types.INTEGER);
			else pstmt.setInt(7, PROFILEID.intValue());
			// MSGTYPE is bound with the CHAR type code, unlike the VARCHAR text columns.
			if(MSGTYPE == null) pstmt.setNull(8, Types.CHAR);
			else pstmt.setString(8, MSGTYPE);
			if(LOCALFILENAME == null) pstmt.setNull(9, Types.VARCHAR);
			else pstmt.setString(9, LOCALFILENAME);
			if(PROCESSINGTIME == null) pstmt.setNull(10, Types.INTEGER);
			else pstmt.setInt(10, PROCESSINGTIME.intValue());

			pstmt.executeUpdate();
			pstmt.close();
			valid = true;
			dirty = false;
			// Recording the written key lets a later update find this row even if LCID changes in
			// between.
			org_LCID = LCID;
		}catch(SQLException sqle){
			throw sqle;
		}finally{
			try{
				if(pstmt != null)
					pstmt.close();
			}catch(SQLException sqle){}
		}
		return( true );
	}
	public final boolean update() throws SQLException {
		if(readOnly)
			return( false);

		PreparedStatement pstmt = null;
		if(dbConn == null)
			return( false );

		if(updateSQLString == null){
			StringBuffer sqlBuffer = new StringBuffer(512);
			sqlBuffer.append("UPDATE MAILLOG ");
			// LCID is in the SET list, so an update can renumber the row, while the old key goes
			// in the WHERE clause.
			sqlBuffer.append(" set LCID = ? , DATEADDED = ? , SUBJECT = ? , SCORE = ? , SENDERIP = ? , DATASIZE = ? , PROFILEID = ? , MSGTYPE = ? , LOCALFILENAME = ? , PROCESSINGTIME = ?  ");
			sqlBuffer.append(" where  LCID = ?  ");
			updateSQLString = sqlBuffer.toString();
		}

		try{
			pstmt = dbConn.prepareStatement(updateSQLString);

			if(LCID == null) pstmt.setNull(1, Types.INTEGER);
			else pstmt.setInt(1, LCID.intValue());
			if(DATEADDED == null) pstmt.setNull(2, Types.TIMESTAMP);
			else pstmt.setTimestamp(2, DATEADDED);
			if(SUBJECT == null) pstmt.setNull(3, Types.VARCHAR);
			else pstmt.setString(3, SUBJECT);
			if(SCORE == null) pstmt.setNull(4, Types.INTEGER);
			else pstmt.setInt(4, SCORE.intValue());
			if(SENDERIP == null) pstmt.setNull(5, Types.VARCHAR);
			else pstmt.setString(5, SENDERIP);
			if(DATASIZE == null) pstmt.setNull(6, Types.INTEGER);
			else pstmt.setInt(6, DATASIZE.intValue());
			if(PROFILEID == null) pstmt.setNull(7, Types.INTEGER);
			else pstmt.setInt(7, PROFILEID.intValue());
			if(MSGTYPE == null) pstmt.setNull(8, Types.CHAR);
			else pstmt.setString(8, MSGTYPE);
			if(LOCALFILENAME == null) pstmt.setNull(9, Types.VARCHAR);
			else pstmt.setString(9, LOCALFILENAME);
			if(PROCESSINGTIME == null) pstmt.setNull(10, Types.INTEGER);
			else pstmt.setInt(10, PROCESSINGTIME.intValue());
			// Falls back to LCID when org_LCID was never set, as on an object neither loaded nor
			// inserted. For example, a row loaded with LCID 5 and then set to 7 runs SET LCID = 7
			// WHERE LCID = 5, and org_LCID becomes 7 afterwards.
			Integer keyLCID = (org_LCID != null) ? org_LCID : LCID;
			if(keyLCID == null) pstmt.setNull(11, Types.INTEGER);
			else pstmt.setInt(11, keyLCID.intValue());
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
		// Reached only when executeUpdate did not throw. The update count is ignored, so true is
		// returned even when no row had the key.
		org_LCID = LCID;
		valid = true;
		dirty = false;
		return( true );
	}

}
