/*
 * Extends the HONEYPOTIP row class with a lookup by IP address and an insert. The lookup reports
 * errors through logging and a false result instead of an exception, while insert passes
 * SQLException on to the caller.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ExHONEYPOTIP extends DaoHONEYPOTIP{
	
	public ExHONEYPOTIP(){
		super();
	}
	public ExHONEYPOTIP(Connection dbConn){
		super(dbConn);
	}

	
	/**
	 * Returns true only when a row matched. False covers no match, a read-only or connection-less
	 * instance, and a logged SQL error. After an error valid is false; after a completed lookup it
	 * is true.
	 */
	public final boolean loadByIpAddress(String ipAddress) {
		if(readOnly)
			return( false);

		PreparedStatement pstmt = null;
		boolean hasMoreElements = false;
		ResultSet crs = null;
		if(dbConn == null)
			return( false );
		
		// When several rows share the address, only the first one returned is loaded, and with no
		// ORDER BY which row comes first is not fixed.
		String sql = "select * from HONEYPOTIP where IPADDRESS = ?";

		try{
			pstmt = dbConn.prepareStatement(sql);
			pstmt.setString(1, ipAddress);
			crs = pstmt.executeQuery();
			if(crs.next()){
				populate(crs);
				hasMoreElements = true;
			}
		}catch(SQLException sqle){
			valid = false;
			dirty = false;
			
			 LoggingFW.log(40000, this, 
			 		"Error while running: " + sql + ". Message = " + sqle.getMessage(), sqle);
			return( false );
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

	public final boolean insert() throws SQLException{

		if(readOnly)
			return( false );

		PreparedStatement pstmt = null;
		if(dbConn == null)
			return( false );

		try{
			if(insertSQLString == null){
				StringBuffer sqlBuffer = new StringBuffer(512);
				sqlBuffer.append("INSERT INTO HONEYPOTIP ");
				// HIP is neither written nor read back, so HIP and org_HIP keep whatever they
				// held, and a later update or delete uses those values.
				sqlBuffer.append(" (IPADDRESS, REASON, SCORE, LASTUPDATED, PROFILEID) ");
				sqlBuffer.append(" values(?, ?, ?, ?, ?) ");
				insertSQLString = sqlBuffer.toString();
			}
			pstmt = dbConn.prepareStatement(insertSQLString);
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

			pstmt.executeUpdate();
			pstmt.close();
			valid = true;
			dirty = false;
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

	
}
