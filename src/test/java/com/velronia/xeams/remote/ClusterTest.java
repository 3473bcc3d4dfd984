package com.velronia.xeams.remote;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.connector.PlugInClient;

public class ClusterTest {

	/** Only the master holds profile 2 */
	private static final String PROFILE_2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RulesProfile>\n"
			+ "\t<profileId>2</profileId>\n\t<contentWeight>100</contentWeight>\n\t<domainWeight>100</domainWeight>\n\t<ipWeight>100</ipWeight>\n"
			+ "\t<possibleThreshold>60</possibleThreshold>\n\t<scoreThreshold>100</scoreThreshold>\n\t<subjectFilters>\n"
			+ "\t\t<subjectFilter><operator>1</operator><searchFor>viagra</searchFor><weight>200</weight></subjectFilter>\n"
			+ "\t</subjectFilters>\n</RulesProfile>\n";

	/**
	 * The slave's JVM: starts a server in its working folder with the settings given as name=value.
	 */
	public static void main(String[] args) throws IOException {
		TestServer slave = new TestServer();
		for (String arg : args) {
			slave.settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		slave.start();
	}

	@Test
	public void slaveRegistersWithItsMasterAndGetsTheMastersProfile() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		TestServer master = new TestServer();
		int lookupPort = TestServer.freePort();
		master.settings.put("clusteringEnabled", "true");
		master.settings.put("clusterMaster", "true");
		master.settings.put("rmiBindingHost", "127.0.0.1");
		master.settings.put("rmiLookupPort", "" + lookupPort);
		master.settings.put("rmiMasterPort", "" + TestServer.freePort());
		master.layOut();
		Files.write(new File("config/Profile_2.xml").toPath(), PROFILE_2.getBytes("UTF-8"));
		ServerStarter.main(new String[0]);

		// The slave asks for IsAlive.jsp on its master's address and its own webServerPort setting:
		// on one machine it names the master's web port (where its own web server cannot listen)
		File folder = new File("slave");
		folder.mkdirs();
		int slaveConnector = TestServer.freePort();
		Process slave = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dbasedir=" + System.getProperty("basedir"), "-Djava.rmi.server.hostname=127.0.0.1", ClusterTest.class.getName(),
				"clusteringEnabled=true", "clusterMaster=false", "rmiBindingHost=127.0.0.1", "rmiLookupPort=" + lookupPort,
				"rmiSlavePort=" + TestServer.freePort(), "webServerPort=" + master.port("webServerPort"), "connectorServerPort=" + slaveConnector)
				.directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "out.txt")).start();
		try {
			// The slave registers and then pings with its status, each 10 seconds after the last try
			List status = MasterFacade.getInstance().getStatusForAllSlaves();
			for (long end = System.currentTimeMillis() + 60000; (status.isEmpty() || status.get(0) == null) && System.currentTimeMillis() < end;) {
				Thread.sleep(500);
				status = MasterFacade.getInstance().getStatusForAllSlaves();
			}
			assertEquals(1, status.size());
			assertNotNull(status.get(0));

			// A message for profile 2 makes the slave read that profile from its master
			String[] reply = PlugInClient.ask(slaveConnector, PlugInClient.request(2, "Subject: cheap viagra now\r\n\r\nBuy.\r\n"));
			assertEquals("202", reply[0]);
		} finally {
			slave.destroy();
			slave.waitFor();
			ServerStarter.shutdown();
		}
	}
}
