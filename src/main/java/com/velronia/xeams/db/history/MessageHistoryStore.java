package com.velronia.xeams.db.history;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.db.DBPatcher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Singleton that records one row per processed message in the MESSAGEHISTORY table: the time,
 * the profile and the message type (0 spam, 1 good, 2 possible spam).
 */
public class MessageHistoryStore {

	private static MessageHistoryStore instance = null;

	/**
	 * Private constructor, use getInstance(). Creates the table if it is missing.
	 */
	private MessageHistoryStore() {
		StringBuffer str = new StringBuffer(128);
		str.append("create table MESSAGEHISTORY(\r\n");
		str.append("    DATEADDED Timestamp,\r\n");
		str.append("    PROFILEID int,\r\n");
		str.append("    MSGTYPE int\r\n");
		str.append(")");
		try {
			new DBPatcher().checkTable("MESSAGEHISTORY", str.toString());
		} catch (VelroniaException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		}
	}

	/**
	 * @return The only instance of this class
	 */
	public static synchronized MessageHistoryStore getInstance() {
		if (instance == null) {
			instance = new MessageHistoryStore();
		}
		return instance;
	}

	/**
	 * Inserts a row for a message of the given type, stamped with the current time
	 * @param conn Connection to use; the caller returns it to the pool
	 * @param msgType Type of the message
	 * @param profileId Profile that processed the message
	 */
	public void insert(Connection conn, int msgType, int profileId) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("insert into MESSAGEHISTORY (DATEADDED, PROFILEID, MSGTYPE) values (?, ?, ?)");
		try {
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			ps.setInt(2, profileId);
			ps.setInt(3, msgType);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
