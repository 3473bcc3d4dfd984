/*
 * Mail log record with helpers that read the highest LCID in the table, dump fields as text for
 * debugging, and turn a record into one delimited line and back. serializeToString writes ten
 * fields in a fixed order, and deserializeFromString reads them back by position, so the two must
 * change together. The subject is written out but never read back, because setting it now throws.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class ExMAILLOG extends DaoMAILLOG {

	public ExMAILLOG() {
		super() ;
	}

	public ExMAILLOG(Connection m_dbConn) {
		super(m_dbConn);	
	}

	public String getDebugString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append("DataSize = ").append(DATASIZE).append("\r\n");
		sb.append("DataAdded = ").append(DATEADDED).append("\r\n");
		sb.append("LCID = ").append(LCID).append("\r\n");
		sb.append("LocalFileName = ").append(LOCALFILENAME).append("\r\n");
		sb.append("MsgType = ").append(MSGTYPE).append("\r\n");
		sb.append("ProcessingTime = ").append(PROCESSINGTIME).append("\r\n");
		sb.append("ProfileId = ").append(PROFILEID).append("\r\n");
		sb.append("Score = ").append(SCORE).append("\r\n");
		sb.append("SenderIP = ").append(SENDERIP).append("\r\n");
		sb.append("Subject = ").append(SUBJECT).append("\r\n");
		return sb.toString();
	}
	
	
	
	/**
	 * Returns the highest LCID from the maillog table, or -1 on a database error
	 */
	public int getMaxLcid() {
		Statement st = null;
		ResultSet rs = null;
		
		try {		
		    st = dbConn.createStatement();
		    rs = st.executeQuery("select max(LCID) from MAILLOG");
		    // The start value of 1 is replaced whenever a row comes back; a MAX query returns one
		    // row even on an empty table, and getInt reads its SQL NULL as 0.
		    int maxLcid = 1;
			if (rs.next())
		   		maxLcid = rs.getInt(1);
			rs.close();
			st.close();
			return maxLcid;
		} catch (SQLException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ignored) {
			}
			try {
				if (st != null)
					st.close();
			} catch (SQLException ignored) {
			}
		}
		return -1;
	}

	public String serializeToString(String delimiter) {
		StringBuffer sb = new StringBuffer();
		sb.append(getLCID()).append(delimiter);
		// Dates are written as epoch milliseconds, so deserializeFromString can rebuild them with
		// new Timestamp(long).
		sb.append(getDATEADDED().getTime()).append(delimiter);
		sb.append(getSUBJECT()).append(delimiter);
		sb.append(getSCORE()).append(delimiter);	
		sb.append(getSENDERIP()).append(delimiter);	
		sb.append(getDATASIZE()).append(delimiter);	
		sb.append(getPROFILEID()).append(delimiter);
		sb.append(getMSGTYPE()).append(delimiter);
		sb.append(getLOCALFILENAME()).append(delimiter);
		sb.append(getPROCESSINGTIME());
		return sb.toString();
	}
	
	public boolean deserializeFromString(String line, String delimiter) {
		
		if (line == null || line.isEmpty()) 
			return false;
	
		// String.split treats the delimiter as a regular expression; fewer than ten fields rejects
		// the line, and any extra fields are ignored.
		String fields[] = line.split(delimiter);
		if (fields.length < 10) 
			return false;
		
		// fields[2] holds the subject and is skipped. A non-numeric numeric field throws
		// NumberFormatException after the earlier setters have already run.
		setLCID(Integer.parseInt(fields[0]));
		setDATEADDED(new Timestamp(Long.parseLong(fields[1])));
		//SUBJECT removed 
		setSCORE(Integer.parseInt(fields[3]));
		setSENDERIP(fields[4]);
		setDATASIZE(Integer.parseInt(fields[5]));
		setPROFILEID(Integer.parseInt(fields[6]));
		setMSGTYPE(fields[7]);
		setLOCALFILENAME(fields[8]);
		setPROCESSINGTIME(Integer.parseInt(fields[9]));

		return true;
		
		
	}
	
	public void setSUBJECT(String SUBJECT) {
		throw new RuntimeException("This field is not used any more");
	}
}
