package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public class ExHONEYPOTEMAILCollection extends DaoHONEYPOTEMAILCollection {

	public ExHONEYPOTEMAILCollection(Connection m_dbConn) {
		super(m_dbConn);
	}
	
	/**
	 * Added to the sender IP score on each message that hits a honey pot address. A new IP starts
	 * at exactly this value.
	 */
	public static final int INCREMENTAL_IP_SCORE_FOR_HONEY_POT = 60;
		
	/**
	 * Checks whether any of the given addresses is a honey pot address for the profile.
	 * If so, the score of the sender IP is raised by INCREMENTAL_IP_SCORE_FOR_HONEY_POT.
	 * 
	 * @param emails addresses to check
	 * @param profileId
	 * @param senderIP initial sender IP address
	 * @return the updated score of the sender IP, or 0 if no honey pot address matched
	 */
	public int checkForHoneyPotEmail(List emails, int profileId, String senderIP) {
		// An empty address list or a blank sender IP scores 0 without touching the database.
		if (emails == null || emails.size() == 0)
			return 0;
		if (senderIP == null || senderIP.trim().length() == 0)
			return 0;
				
		int addedScore = 0;		
		StringBuffer sb = new StringBuffer(1024);
		sb.append("PROFILEID = ").append(profileId).append(" and EMAIL in (");
		for (int i = 0; i < emails.size(); i++)
			if (i == 0)
				sb.append("'").append(emails.get(i).toString().replace("'", "''")).append("'");
			else
				sb.append(", '").append(emails.get(i).toString().replace("'", "''")).append("'");
		sb.append(")");
		
		try {
			if (false)
				throw (SQLException) null; // the DAO methods may throw SQLException without declaring it
			int count = this.fetchAll(sb.toString());
			// One matching honey pot row is enough. The count only decides whether the IP gets
			// scored.
			if (count <= 0)
				return 0;
			
			ExHONEYPOTIP honeypotip = new ExHONEYPOTIP(dbConn);
			if (honeypotip.fetchByIP(senderIP)) {
				// Update
				addedScore = honeypotip.getSCORE().intValue() + INCREMENTAL_IP_SCORE_FOR_HONEY_POT;
				honeypotip.setSCORE(new Integer(addedScore));
				honeypotip.setLASTUPDATED(new Timestamp(System.currentTimeMillis()));
				honeypotip.post();
			} else {
				// Save
				addedScore = INCREMENTAL_IP_SCORE_FOR_HONEY_POT;
				honeypotip.setIPADDRESS(senderIP);
				honeypotip.setSCORE(new Integer(INCREMENTAL_IP_SCORE_FOR_HONEY_POT));
				honeypotip.setLASTUPDATED(new Timestamp(System.currentTimeMillis()));
				honeypotip.setPROFILEID(new Integer(profileId));
				honeypotip.insertWithoutFetch();
			}
			
		} catch (SQLException e) {
			// The error is logged and the score computed before the write is still returned.
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		}		
				
		return addedScore;
	}
}
