package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class Removes records from tables -- if needed, based on the number of days the data is to be maintained
 */
public class DBCleaner implements ScheduledTask {
		
	private static DBCleaner instance = null;
	
	/**
	 * Registration happens once, on the first getInstance call, so the task is scheduled only
	 * through the singleton.
	 */
	private DBCleaner(){
		
		// register this task will the scheduled task manager
		ScheduledTaskManager.getInstance().register(this);		
	}

	/**
	 * Cleans up the mail log table
	 * @param c is a connection object
	 * @param days is the number of days to be kept. Anything older than that will be purged.
	 */
	public void cleanupEmailAddressAndMailLog(Connection c, int days){
		
		StringBuffer str = new StringBuffer(255);
		
		// *** create the SQL
		str.append("DELETE \r\n");		
		str.append("FROM SYSTEM.MAILLOG \r\n");
		// Positive or negative input both mean "keep this many days": 30 and -30 both become -30,
		// cutting at 30 days before now. Zero deletes every row dated before now.
		if(days>0) days = -days;
		str.append("WHERE DATEADDED < {fn TIMESTAMPADD(SQL_TSI_DAY, ").append(days).append(", CURRENT_TIMESTAMP)}\r\n");
		
		// *** Run the SQL
		Statement s = null;
		try {
			s =			c.createStatement();
			int i;
			try {
				i =		s.executeUpdate(str.toString());
			} finally {
				s.close();
			}
			LoggingFW.log(Level.DEBUG_INT, this, i + " row(s) were deleted from the MAILLOG table.");
		} catch (SQLException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);			
		} 				
		
	}

	
	/**
	 * Gets a singleton instance of this class
	 * @return DBCleaner
	 */
	public static DBCleaner getInstance(){
		if(instance == null)
			instance = new DBCleaner();
		return instance;
	}
	
	public String getScheduledTaskName() {
		return "Database cleaner";
	}

	
	/**
	 * Runs all the table cleanup 
	 * @param c is sql connection object
	 */
	public void runCleanup(Connection c){

		// HONEYPOTIP and FINGERPRINT keep 20 days. Both deletes share one try block, so a failure
		// on the first skips the second.
		String q =	"delete from HONEYPOTIP where LASTUPDATED < {fn TIMESTAMPADD(SQL_TSI_DAY, -20, CURRENT_TIMESTAMP)}";		
		try {
			Statement s = c.createStatement();
			try {
				s.executeUpdate(q);
			} finally {
				s.close();
			}

			// delete fingerprint data
			q = "delete from FINGERPRINT where LASTMODIFIED < {fn TIMESTAMPADD(SQL_TSI_DAY, -20, CURRENT_TIMESTAMP)}";
			s = c.createStatement();
			try {
				s.executeUpdate(q);
			} finally {
				s.close();
			}

		} catch (SQLException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);			
		}
		
	}
	
	
	/**
	 * A reload request returns without cleaning. The connection goes back to the pool in finally
	 * even if cleanup throws.
	 */
	public void runScheduledTask(boolean reload) {

		// Ignore the reload request
		if(reload) return;

		Connection c = null;
		try {
			c = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {			
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			return;
		}
		
		try {
			runCleanup(c);
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().returnConnection(c);
		}
	}
	
}
