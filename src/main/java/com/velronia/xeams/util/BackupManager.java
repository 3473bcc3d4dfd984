/*
 * Scheduled task that makes one database backup per day into a directory named after the value of
 * TGlob.calculateWeekday(). Creating the singleton registers it with ScheduledTaskManager, and
 * each run compares that value with the last one recorded and calls backupNow when it changes.
 * backupNow borrows a pooled connection, creates the directory, and purges incomplete rows from
 * four SYSTEM tables. It then calls Derby's SYSCS_BACKUP_DATABASE procedure with the directory's
 * absolute path.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;
import com.velronia.xeams.db.tools.SyntaxGenerator;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class BackupManager implements ScheduledTask {
	
	private static BackupManager instance = null;

	/** The weekday of the last backup */
	private String lastBackupDay = null;

	private BackupManager(){
		ScheduledTaskManager.getInstance().register(this);
	}
	
	public static BackupManager getInstance(){
		if ( instance == null  ) {
			instance = new BackupManager();
		}
		return instance;
	}
	
	public String getScheduledTaskName(){
		return "Backup Manager";
	}

	/**
	 * Backs up once a day, on the first run of the day
	 */
	public void runScheduledTask(boolean isShutdown) {
		// Shutdown runs never back up; lastBackupDay starts null, so the first run does, and it is
		// set before backupNow, so a failed backup is not retried until the day value changes.
		if (isShutdown || TGlob.calculateWeekday().equals(lastBackupDay)) return;
		lastBackupDay = TGlob.calculateWeekday();
		backupNow();
	}
	
	public void backupNow(){
		
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(
				Level.ERROR_INT, this, 
				"Unable to get Database connection. "+ e.getMessage()
			);
			return;
		}
		
		// A relative path, resolved against the process working directory.
		String backupPath = "dbBackup/"+ TGlob.calculateWeekday();
		File backupDir = new File(backupPath);
		if ( !backupDir.exists() ) {
			boolean success = backupDir.mkdirs();
			if ( !success ) {
				LoggingFW.log(
					Level.ERROR_INT, this, 
					"Unable to create backup directories."
				);
				ConnectionPool.getInstance().returnConnection(conn);
				return;
			}
		}

		// Cleanup errors are caught inside, so the backup still runs; the finally block returns
		// the connection on every path after it was obtained.
		try{
			// Remove incomplete auto-increment rows before backing up
			try{
				new SyntaxGenerator();
				SyntaxGenerator.removeIncompleteAutoIncrElms(
					conn, "SYSTEM", "FINGERPRINT"
				);
				SyntaxGenerator.removeIncompleteAutoIncrElms(
					conn, "SYSTEM", "HONEYPOTEMAIL"
				);
				SyntaxGenerator.removeIncompleteAutoIncrElms(
					conn, "SYSTEM", "HONEYPOTIP"
				);
				SyntaxGenerator.removeIncompleteAutoIncrElms(
					conn, "SYSTEM", "MAILLOG"
				);
			}catch(SQLException sqle){
				LoggingFW.log(
					Level.ERROR_INT, this, 
					"Unable to run backup. "+ sqle.getMessage(), sqle
				);
			}
			
			new SyntaxGenerator();
			String dirPath = backupDir.getAbsolutePath();
			
			// Back up the entire database using the vendor's procedure
			CallableStatement cs = conn.prepareCall(
				"CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)"
			);
			try {
				cs.setString(1, dirPath);
				cs.execute();
			} finally {
				cs.close();
			}
			
		}catch(SQLException sqle){
			LoggingFW.log(
				Level.ERROR_INT, this, 
				"Unable to run backup. "+ sqle.getMessage(), sqle
			);
		} finally {
			ConnectionPool.getInstance().returnConnection(conn);
		}
		
	}
	

}
