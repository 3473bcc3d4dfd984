package com.velronia.xeams.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.pool.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class checks the tables every time we startup and rebuilds any missing bits.
 *
 */

public class DBPatcher {
	
	public DBPatcher(){
	}

	
	/**
	 * Check all and make sure all database objects are available. If any are missing, they are created. 
	 * @throws VelroniaException 
	 */
	public void checkAll() throws VelroniaException{
		// Runs at every startup. Objects are checked by name only, so an existing table with a
		// different column layout is left untouched. REPORTS comes before REPORTSUMMARY because
		// the view selects from it.
		StringBuffer str;
		
		// ********************************
		// This table contains the mail log
		// ********************************
		str = new StringBuffer(275);
		// LCID is a plain primary key, not an identity column, so every insert must supply it.
		// Unqualified names land in the connecting user's default schema, which is why DBCleaner
		// deletes from SYSTEM.MAILLOG.
		str.append("create table MAILLOG(\r\n");
		str.append("    LCID int primary key,\r\n");
		str.append("    DATEADDED Timestamp,\r\n");									// Time Added
		str.append("    SUBJECT varchar(512),\r\n");									// Subject of the email
		str.append("    SCORE int,\r\n");												// Score
		str.append("    SENDERIP varchar(32),\r\n");									// Sender IP
		str.append("    DATASIZE int,\r\n");											// Size
		str.append("    PROFILEID int,\r\n");											// Profile used to generate this score
		str.append("    MSGTYPE char(1),\r\n");											// Type of message
		str.append("    LOCALFILENAME varchar(255),\r\n");								// Name of file
		str.append("    PROCESSINGTIME int\r\n");										// Time it took to process the email	
		str.append(")");
		// Indexes are built only when the table was just created; if one fails, checkAll throws
		// and a later startup will not retry it because the table then exists.
		if(checkTable("MAILLOG", str.toString())){									// If table created, then make sure indexes are created too
			// a table name that never exists makes checkTable always run the statement
			str.setLength(0);
			str.append("create index LOG_DT_IDX ON MAILLOG(DATEADDED)");			
			checkTable("INVALID_TABLE", str.toString());
			str.setLength(0);
			str.append("create index IP_IDX ON MAILLOG(SENDERIP)");			
			checkTable("INVALID_TABLE", str.toString());			
		}
				
		// ********************************
		// This table contains the email address that are to be treated as honey pot
		// ********************************
		str = new StringBuffer(177);
		str.append("create table HONEYPOTEMAIL(\r\n");
		str.append("    HIP int generated always as identity,\r\n");						// HIP - honey pot ID
		str.append("    EMAIL varchar(255),\r\n");											// Email address
		str.append("    DATEADDED Timestamp,\r\n");										// Time Added
		str.append("    PROFILEID int,\r\n");
		str.append("    primary key (HIP)\r\n");
		str.append(")");
		checkTable("HONEYPOTEMAIL", str.toString());

		// ********************************
		// This table contains the IP addresses that are to be treated as honey pot
		// ********************************
		str = new StringBuffer(221);
		str.append("create table HONEYPOTIP(\r\n");
		str.append("    HIP int generated always as identity,\r\n");						// HIP - honey pot ID
		str.append("    IPADDRESS varchar(32),\r\n");
		str.append("    REASON varchar(512),\r\n");
		str.append("    SCORE int,\r\n");
		// DBCleaner purges rows whose LASTUPDATED is more than 20 days old.
		str.append("    LASTUPDATED TimeStamp,\r\n");
		str.append("    PROFILEID int,\r\n");
		str.append("    primary key (HIP)\r\n");
		str.append(")");
		checkTable("HONEYPOTIP", str.toString());


		// ********************************
		// This table contains the message fingerprints
		// ********************************
		str = new StringBuffer(292);
		str.append("create table FINGERPRINT(\r\n");
		str.append("    SUBJECT int,\r\n");
		str.append("    ATTACHMENTS int,\r\n");
		str.append("    HTML int,\r\n");
		str.append("    BODY int,\r\n");
		str.append("    DATEADDED Timestamp,\r\n");
		// LASTMODIFIED drives the 20-day purge in DBCleaner.
		str.append("    LASTMODIFIED Timestamp,\r\n");
		str.append("    OCCURCOUNT int,\r\n");
		str.append("    MAXSCORE int,\r\n");
		str.append("    MINSCORE int,\r\n");
		str.append("    AVGSCORE int,\r\n");
		str.append("    PRIMARY KEY(SUBJECT, ATTACHMENTS, HTML, BODY)\r\n");
		str.append(")");
		checkTable("FINGERPRINT", str.toString());
		
		// ********************************
		// This function gets the HASHCODE for a string
		// ********************************
		str = new StringBuffer(192);
		// VARCHAR(32672) is the largest VARCHAR Derby allows. The external name must match
		// DBFunction.getHashCode, which Derby calls for each GETHASH use.
		str.append("CREATE FUNCTION GETHASH(INPUTDATA VARCHAR(32672)) RETURNS INT\r\n");
		str.append("    LANGUAGE JAVA\r\n");
		str.append("    EXTERNAL NAME 'com.velronia.xeams.db.DBFunction.getHashCode'\r\n");
		str.append("    PARAMETER STYLE JAVA NO SQL");
		checkFunction("select GETHASH('hello') from SYSIBM.SYSDUMMY1", str.toString());									// Just something to test

		
		// ********************************
		// This table contains the daily report per profile
		// ********************************
		str = new StringBuffer(172);
		str.append("create table REPORTS(\r\n");
		str.append("    RID int generated always as identity primary key,\r\n");										// Primary Key
		str.append("    PROFILEID int,\r\n");
		str.append("    DATEADDED Timestamp,\r\n");
		str.append("    REPORTDATE DATE,\r\n");
		str.append("    GOOD int,\r\n");
		str.append("    JUNK int,\r\n");
		str.append("    POSSJUNK int\r\n");												
		str.append(")");
		if(checkTable("REPORTS", str.toString())){									// If table created, then make sure indexes are created too
			str.setLength(0);
			str.append("create index REP_IDX ON REPORTS(REPORTDATE, PROFILEID)");			
			checkTable("INVALID_TABLE", str.toString());
		}

		// ********************************
		// Create the view REPORTSUMMARY
		// ********************************
		str = new StringBuffer(235);
		// checkTable finds views too, because its catalog lookup includes TABLETYPE 'V'.
		str.append("create view REPORTSUMMARY\r\n");									// View name
		str.append("as\r\n");															// View script
		// PROFILE, year, month, TotalGood, TotalJunk, TotalPossJunk
		str.append("select PROFILEID, YEAR(REPORTDATE) as YY, MONTH(REPORTDATE) as MM, sum(GOOD) as TOTALGOOD, sum(JUNK) as TOTALJUNK, sum(POSSJUNK) as TOTALPOSSJUNK\r\n");
		str.append("from REPORTS\r\n");
		str.append("group by PROFILEID, YEAR(REPORTDATE), MONTH(REPORTDATE)");
		checkTable("REPORTSUMMARY", str.toString());									// Creates the view if it is missing

		// The tables of the profiles and their rules, kept there when DbUsedForPersistence is on
		str = new StringBuffer(1400);
		str.append("create table PROFILE(\r\n");
		str.append("    PROFILEID int primary key, CREATEDON Timestamp, LASTMODIFIED Timestamp,\r\n");
		str.append("    CONTENTWEIGHT int, DOMAINWEIGHT int, IPWEIGHT int, SCORETHRESHOLD int, POSSIBLETHRESHOLD int, PROFILEVERSION int,\r\n");
		str.append("    BYPASSAUTHENTICATEDUSERS varchar(5), BYPASSSENDERFILTERIFMATCHESRECEIPIENT varchar(5), DELETIONTHRESHOLD int,\r\n");
		str.append("    USERBUDDYENEMYSCORE int, USERBUDDYENEMYLISTENABLED varchar(5), BAYESIANAUTOSHRINKENABLED varchar(5),\r\n");
		str.append("    BAYESIANAUTOSHRINKOCCURRENCECOUNT int, BAYESIANAUTOSHRINKWORDCOUNT int, BAYESIANINTERESTEDWORD int,\r\n");
		str.append("    BAYESIANLEARNINGCURVE int, BAYESIANGRADUATIONCURVE int, BAYESIANMAXREPEAT int, BAYESIANMAXSTRINGLENGTH int,\r\n");
		str.append("    BAYESIANMINSTRINGLENGTH int, BAYESIANSCORE int, BAYESIANSTATUS int, MAXEMAILSIZE double, MAXEMAILSIZEACTION int,\r\n");
		str.append("    WHITEBLACKLISTSCORE int, AUTOLEARNSENDER varchar(5), BYPASSTHREASHOLD int, SPFENABLED varchar(5),\r\n");
		str.append("    SPFERRORSCORE int, SPFFAILSCORE int, SPFNEUTRALSCORE int, SPFNONESCORE int, SPFPASSSCORE int,\r\n");
		str.append("    SPFSOFTFAILSCORE int, SPFTRUSTEDPASSSCORE int, SPFUNKNOWNSCORE int\r\n");
		str.append(")");
		checkTable("PROFILE", str.toString());

		String filterColumns = "    VALUE varchar(1024), PROFILEID int, WEIGHT int, MATCHCASE char(1), OPERATOR int, LASTUPDATED Timestamp, ORIGIN int";
		checkTable("BODYFILTER", "create table BODYFILTER(\r\n" + filterColumns + ", PREPROCESSOR char(1)\r\n)");
		checkTable("HEADERFILTER", "create table HEADERFILTER(\r\n" + filterColumns + ", HEADERPART int\r\n)");
		checkTable("SENDERFILTER", "create table SENDERFILTER(\r\n" + filterColumns + "\r\n)");
		checkTable("SUBJECTFILTER", "create table SUBJECTFILTER(\r\n" + filterColumns + "\r\n)");
		checkTable("ATTACHMENTFILTER", "create table ATTACHMENTFILTER(\r\n" + filterColumns + "\r\n)");
		checkTable("CUSTOMFILTER", "create table CUSTOMFILTER(\r\n"
				+ "    CLASSNAME varchar(255), PROFILEID int, WEIGHT int, ENABLED char(1), LASTUPDATED Timestamp, ORIGIN int\r\n)");
		checkTable("BLACKLISTEDIP", "create table BLACKLISTEDIP(\r\n    IPADDRESS varchar(64), PROFILEID int, LASTUPDATED Timestamp, ORIGIN int\r\n)");
		checkTable("WHITELISTEDIP", "create table WHITELISTEDIP(\r\n    IPADDRESS varchar(64), PROFILEID int, LASTUPDATED Timestamp, ORIGIN int\r\n)");
		checkTable("BLACKLISTEDDOMAINS", "create table BLACKLISTEDDOMAINS(\r\n"
				+ "    PROFILEID int, DOMAINNAME varchar(255), LASTUPDATED Timestamp, ORIGIN int\r\n)");
		checkTable("MAILACTIONS", "create table MAILACTIONS(\r\n    PROFILEID int, TYPE char(1), FORWARDTO varchar(255), VALUE int\r\n)");

		str = new StringBuffer(400);
		str.append("create table RBLSERVER(\r\n");
		str.append("    SHORTNAME varchar(64), PROFILEID int, FULLNAME varchar(255), DESCRIPTION varchar(1024), DOMAIN varchar(255),\r\n");
		str.append("    IPREVERSED char(1), RESULTIFBLACKLISTED varchar(255), SITEURL varchar(255), LOOKUPURL varchar(255),\r\n");
		str.append("    MSGIFFOUND varchar(1024), SCORE int, FIRSTIPONLY char(1), ENABLED char(1), LASTUPDATED Timestamp, ORIGIN int\r\n");
		str.append(")");
		checkTable("RBLSERVER", str.toString());

	}

	
	/**
	 * This function checks to see if the function exists and is valid. If not, it creates it based on the createStatement provided
	 * @param query is a select statement that is certian to pass if the function is valid
	 * @param createStatement the statement that will create the function if needed
	 * @return true if the function was created.
	 * @throws VelroniaException 
	 */
	public boolean checkFunction(String query, String createStatement) throws VelroniaException {
		
		// Any failure of the probe query is taken to mean the function is missing. If it exists
		// but the probe fails for another reason, the create fails and surfaces as
		// VelroniaException.
		Connection c = null;
		try {
			c = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			throw new VelroniaException("Could not connect to database", e);
		}
		
		boolean created = false;
		Statement s = null;
		try {
			s = c.createStatement();
			
			try{
				ResultSet rs = s.executeQuery(query);
				rs.close();
			} catch(SQLException e){
				// functin is probably not there, create it
				s.executeUpdate(createStatement);
				created = true;
			}
			
			s.close();
		} catch(SQLException e){
			throw new VelroniaException("Could not create new function", e);
		} finally{
			if(s != null) try { s.close(); } catch(SQLException e) {}
			ConnectionPool.getInstance().returnConnection(c);
		}


		return created;

	}	

	/**
	 * This function checks to see if the table exists and is valid. If not, it creates it based on the createStatement provided
	 * @param tableName is the table that is to be checked
	 * @param createStatement the statement that will create the table if needed
	 * @return true if the table was missing and has been created.
	 * @throws VelroniaException 
	 */
	public boolean checkTable(String tableName, String createStatement) throws VelroniaException {
		
		Connection c = null;
		try {
			c = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			throw new VelroniaException("Could not connect to database", e);
		}
		
		boolean created = false;
		PreparedStatement ps = null;
		Statement s = null;
		try {
			// Names are matched as stored in the catalog, where Derby keeps unquoted identifiers
			// in upper case, so callers must pass upper-case names. No schema filter is applied: a
			// same-named table or view in any schema counts as present.
			String query = "select tablename from SYS.SYSTABLES where tablename = ? and TABLETYPE in ('T', 'V')";
			ps = c.prepareStatement(query);
			ps.setString(1, tableName);
			ResultSet rs = ps.executeQuery();

			
			if(!rs.next()){
				// table is not there, so create it
				rs.close();
				s = c.createStatement();
				s.executeUpdate(createStatement);
				s.close();
				created = true;
			} else {
				rs.close();
			}
			
			ps.close();
		} catch(SQLException e){
			throw new VelroniaException("Could not create new table", e);
		} finally{
			if(s != null) try { s.close(); } catch(SQLException e) {}
			if(ps != null) try { ps.close(); } catch(SQLException e) {}
			ConnectionPool.getInstance().returnConnection(c);
		}


		return created;

	}	
	
}
