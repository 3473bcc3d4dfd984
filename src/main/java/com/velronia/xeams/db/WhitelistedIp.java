/*
 * Holds one whitelistedip row, with setters for each column, populate to read a row and insert to
 * add one. It stands alone rather than extending the generated row classes and keeps no dirty,
 * valid or original-key state. Built without a connection it is read-only, and insert returns
 * false.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class WhitelistedIp {
	
	private Connection dbConn;
	private boolean readOnly;
	private String insertSQLString = null;
	private String ipAddress;
	private Integer profileId;
	private Timestamp lastUpdated;
	private Integer origin;

	public WhitelistedIp(Connection dbConn){
		this.dbConn = dbConn;
		readOnly = false;
	}
	
	public WhitelistedIp(){
		this.dbConn = null;
		readOnly = true;
	}
	
	public final String getIpAddress() {
		return ipAddress;
	}

	public final void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public final void setProfileId(Integer profileId) {
		this.profileId = profileId;
	}

	public final void setLastUpdated(Timestamp lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public final void setOrigin(Integer origin) {
		this.origin = origin;
	}

	/**
	 * Columns are read by lower-case names. SQL NULL in profileid or origin arrives as 0 through
	 * getInt.
	 */
	public final void populate(ResultSet rs) throws SQLException{
		ipAddress = rs.getString("ipaddress");
		profileId = new Integer(rs.getInt("profileid"));
		lastUpdated = rs.getTimestamp("lastUpdated");
		origin = new Integer(rs.getInt("origin"));
	}
	
	/**
	 * Returns true once the statement has run; nothing is read back and no field changes. The SQL
	 * text is built on the first call and kept for later calls.
	 */
	public boolean insert() throws SQLException{

		if(readOnly)
			return( false );

		PreparedStatement pstmt = null;
		if(dbConn == null)
			return( false );

		try{
			if(insertSQLString == null){
				StringBuffer sqlBuffer = new StringBuffer(512);
				sqlBuffer.append("INSERT INTO whitelistedip ");
				sqlBuffer.append(" (ipaddress, profileid, lastUpdated, origin) ");
				sqlBuffer.append(" values(?, ?, ?, ?) ");
				insertSQLString = sqlBuffer.toString();
			}
			pstmt = dbConn.prepareStatement(insertSQLString);
			if(ipAddress == null) pstmt.setNull(1, Types.CHAR);
			else pstmt.setString(1, ipAddress);
			if(profileId == null) pstmt.setNull(2, Types.INTEGER);
			else pstmt.setInt(2, profileId.intValue());
			if(lastUpdated == null) pstmt.setNull(3, Types.TIMESTAMP);
			else pstmt.setTimestamp(3, lastUpdated);
			if(origin == null) pstmt.setNull(4, Types.INTEGER);
			else pstmt.setInt(4, origin.intValue());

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
		return( true );
	}

}
