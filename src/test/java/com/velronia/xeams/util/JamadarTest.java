package com.velronia.xeams.util;

import static org.junit.Assert.*;

import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.Test;

public class JamadarTest {

	/** Creates the file under folder/(the date daysBack days ago)/ and returns its folder */
	private static File file(String folder, int daysBack, String path) throws Exception {
		File f = new File(folder + "/" + TGlob.calculateDateString(-daysBack) + "/" + path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f.getParentFile();
	}

	@Test
	public void removesJunkOlderThanTheConfiguredDaysAndKeepsTheRest() throws Exception {
		for (String left : new String[] { "SpamEmails", "PossibleSpams", "GoodEmails", "SearchIndexes" }) {
			DirectoryIO.delete(new File(left));
		}
		File oldJunk = file("SpamEmails", 5, "00001_500_x_1.eml");
		File newJunk = file("SpamEmails", 4, "00001_500_x_2.eml");
		File oldJunkIndex = file("SearchIndexes", 5, "1_0/_0.cfs");
		File oldGoodIndex = file("SearchIndexes", 5, "1_1/_0.cfs");
		// 1 turns the cleanup of possible junk off; good messages are kept by default (-1)
		File oldPossible = file("PossibleSpams", 40, "00001_70_x_3.eml");
		File oldGood = file("GoodEmails", 40, "00001_10_x_4.eml");

		TestServer server = new TestServer();
		server.settings.put("numDaysToHoldJunkMessages", "5");
		server.settings.put("numDaysToHoldPossibleJunk", "1");
		server.settings.put("numDaysToDisplayMessagesWithoutSearch", "3");
		server.start();
		Connection c = ConnectionPool.getInstance().getConnection();
		c.createStatement().executeUpdate("delete from MAILLOG");
		PreparedStatement insert = c.prepareStatement("insert into MAILLOG (LCID, DATEADDED) values (?, ?)");
		for (int lcid = 1; lcid <= 2; lcid++) {
			insert.setInt(1, lcid);
			insert.setTimestamp(2, new Timestamp(System.currentTimeMillis() - (lcid == 1 ? 4 : 2) * 86400000L));
			insert.executeUpdate();
		}

		ScheduledTaskManager.getInstance().forceRun();

		ResultSet rs = c.createStatement().executeQuery("select LCID from MAILLOG");
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		assertFalse(rs.next());
		ConnectionPool.getInstance().returnConnection(c);
		ServerStarter.shutdown();

		assertFalse(oldJunk.exists());
		assertTrue(newJunk.exists());
		assertFalse(oldJunkIndex.exists());
		assertTrue(oldGoodIndex.exists());
		assertTrue(oldPossible.exists());
		assertTrue(oldGood.exists());
	}
}
