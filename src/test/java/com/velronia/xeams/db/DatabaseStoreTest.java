package com.velronia.xeams.db;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.connector.PlugInClient;
import com.velronia.xeams.rulesengine.RBLServer;
import com.velronia.xeams.rulesengine.RulesDataHolder;
import com.velronia.xeams.rulesengine.SubjectFilter;
import com.velronia.xeams.util.VersionManager;

// profile 1's rules are counted before the updates add to them
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseStoreTest {

	private static final String MESSAGE = "From: a@example.org\r\nSubject: Hello there\r\n\r\nJust a note.\r\n";

	private static TestServer server;

	@BeforeClass
	public static void start() throws IOException {
		// DBConfigurator names Derby's port, 7865, in code, and AppConfig has no setting for it
		try {
			new Socket("127.0.0.1", 7865).close();
			Assume.assumeTrue("Derby's port 7865 is in use", false);
		} catch (IOException free) {
		}
		File db = new File("db");
		if (db.exists()) {
			Files.walk(db.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		server = new TestServer();
		// The profiles are kept in the database too
		server.settings.put("DbUsedForPersistence", "true");
		server.start();
	}

	@AfterClass
	public static void stop() {
		if (server != null) {
			ServerStarter.shutdown();
		}
	}

	private static int countRows(Connection c) {
		return new ExMAILLOGCollection(c).fetchAll();
	}

	@Test
	public void createsTheTablesAndLogsEachScoredMessage() throws Exception {
		Connection c = ConnectionPool.getInstance().getConnection();
		try {
			for (String table : new String[] { "MAILLOG", "HONEYPOTEMAIL", "HONEYPOTIP", "FINGERPRINT", "REPORTS", "REPORTSUMMARY" }) {
				assertTrue(table, c.getMetaData().getTables(null, "SYSTEM", table, null).next());
			}
			ResultSet rs = c.createStatement().executeQuery("values GETHASH('hello')");
			rs.next();
			assertEquals("hello".hashCode(), rs.getInt(1));

			int before = countRows(c);
			for (int i = 0; i < 2; i++) {
				String code = PlugInClient.ask(server.port("connectorServerPort"), PlugInClient.request(1, MESSAGE))[0];
				assertTrue(code, code.equals("201") || code.equals("202"));
			}
			ExMAILLOGCollection log = new ExMAILLOGCollection(c);
			assertEquals(before + 2, log.fetchAll());
			Set<Integer> lcids = new HashSet<Integer>();
			for (boolean row = log.first(); row; row = log.next()) {
				ExMAILLOG entry = log.getData();
				lcids.add(entry.getLCID());
				assertEquals(MESSAGE.length(), entry.getDATASIZE().intValue());
				assertEquals(1, entry.getPROFILEID().intValue());
				// written once the message is scored
				assertNotNull(entry.getMSGTYPE());
			}
			assertEquals(before + 2, lcids.size());
		} finally {
			ConnectionPool.getInstance().returnConnection(c);
		}
	}

	@Test
	public void patcherRunAgainKeepsTheStore() throws Exception {
		Connection c = ConnectionPool.getInstance().getConnection();
		try {
			// ServerStarter ran it once at start
			int rows = countRows(c);
			new DBPatcher().checkAll();
			assertEquals(rows, countRows(c));
			assertTrue(c.createStatement().executeQuery("select * from REPORTSUMMARY").getMetaData().getColumnCount() > 0);
		} finally {
			ConnectionPool.getInstance().returnConnection(c);
		}
	}

	@Test
	public void profilesAndTheirRulesAreKeptInTheTables() throws Exception {
		Connection c = ConnectionPool.getInstance().getConnection();
		try {
			// Profile 1 was read at start from config/Profile_1.xml into the tables, and scores from there
			assertTrue(new ExProfile(c).fetchByPk(1));
			assertEquals(2, new ExSubjectfilterCollection(c).fetchAll("profileid = 1"));
			assertEquals(3, new ExMailactionsCollection(c).fetchAll("profileid = 1"));

			RulesDataHolder profile = new RulesDataHolder(1);
			assertTrue(profile.readFromPersistence());
			assertEquals(100, profile.getScoreThreshold());
			profile.setScoreThreshold(150);
			SubjectFilter lottery = new SubjectFilter();
			lottery.setValue("lottery");
			lottery.setOperator(1);
			lottery.setWeight(90);
			profile.addToList(RulesDataHolder.FT_SUBJECT, lottery);
			// a block list the user added (origin 2), which a merged update leaves alone
			RBLServer own = new RBLServer();
			own.setShortName("own");
			own.setDomain("bl.example.test");
			own.setScore(50);
			own.setOrigin(2);
			profile.addToList(RulesDataHolder.FT_RBLSERVER, own);
			assertTrue(profile.saveToPersistence());

			RulesDataHolder again = new RulesDataHolder(1);
			assertTrue(again.readFromPersistence());
			assertEquals(150, again.getScoreThreshold());
			assertEquals(3, again.getSubjectFilters().size());
			assertEquals(2, again.getSenderFilters().size() + again.getBodyFilters().size());
			assertEquals(1, again.getRBLServers().size());
			assertEquals(2, ((RBLServer) again.getRBLServers().get(0)).getOrigin());

			// A profile without a file gets the template's settings; the rules of a profile whose
			// row is gone are deleted when profile 0 is saved
			assertEquals(0, new ExProfileCollection(c).fetchAll("profileid = 7"));
			RulesDataHolder seven = new RulesDataHolder(7);
			assertTrue(seven.readFromPersistence());
			c.createStatement().executeUpdate("delete from PROFILE where PROFILEID = 1");
			RulesDataHolder template = new RulesDataHolder(0);
			assertTrue(template.readFromPersistence());
			assertTrue(template.saveToPersistence());
			assertEquals(0, new ExSubjectfilterCollection(c).fetchAll("profileid = 1"));
			assertEquals(1, new ExProfileCollection(c).fetchAll("profileid = 7"));
		} finally {
			ConnectionPool.getInstance().returnConnection(c);
		}
	}

	@Test
	public void updatesDownloadedOneAfterAnotherAreEachMerged() throws Exception {
		for (String word : new String[] { "jackpot", "sweepstakes" }) {
			// a downloaded profile 99: profile 1's file with one more subject filter
			String xml = new String(Files.readAllBytes(new File("config/Profile_1.xml").toPath()), "UTF-8")
					.replace("<profileId>1</profileId>", "<profileId>99</profileId>")
					.replace("<subjectFilters>", "<subjectFilters><subjectFilter><operator>1</operator><searchFor>" + word
							+ "</searchFor><weight>90</weight></subjectFilter>");
			new File("patches").mkdirs();
			Files.write(new File("patches/Profile_99.xml").toPath(), xml.getBytes("UTF-8"));
			VersionManager.mergeProfile(true);
		}
		Connection c = ConnectionPool.getInstance().getConnection();
		try {
			assertEquals(1, new ExSubjectfilterCollection(c).fetchAll("profileid = 1 and value = 'jackpot'"));
			assertEquals(1, new ExSubjectfilterCollection(c).fetchAll("profileid = 1 and value = 'sweepstakes'"));
			assertEquals(0, new ExProfileCollection(c).fetchAll("profileid = 99"));
			assertEquals(0, new ExSubjectfilterCollection(c).fetchAll("profileid = 99"));
		} finally {
			ConnectionPool.getInstance().returnConnection(c);
		}
	}
}
