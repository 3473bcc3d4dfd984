/*
 * Fingerprint record that exposes its connection and gives the occurrence count and average score
 * as plain ints, with a null value read as 0.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ExFINGERPRINT extends DaoFINGERPRINT {

	public ExFINGERPRINT() {
		super();
	}
	
	public ExFINGERPRINT(Connection m_dbConn) {
		super(m_dbConn);
	}
	
	public Connection getDBConn() {
		return this.dbConn;
	}
	
	public int getOccurCountInt() {
		Integer occurCount = getOCCURCOUNT();
		return occurCount == null ? 0 : occurCount;
	}
	
	public int getAvgScoreInt() {
		Integer avgScore = getAVGSCORE();
		return avgScore == null ? 0 : avgScore;
	}

}
