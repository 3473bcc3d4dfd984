package com.velronia.xeams.remote;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.connector.PlugInClient;

public class SlaveWithoutMasterTest {

	private static final String FAILED = "Could not connect to the master server in the cluster.";

	private static int failedTries() throws IOException {
		File log = new File("logs/xeams.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8").split(FAILED, -1).length - 1 : 0;
	}

	@Test
	public void slaveKeepsTryingAndScoresOnItsOwn() throws Exception {
		TestServer slave = new TestServer();
		slave.settings.put("clusteringEnabled", "true");
		slave.settings.put("clusterMaster", "false");
		slave.settings.put("rmiBindingHost", "127.0.0.1");
		// no master listens here; the alive page on 127.0.0.1 and webServerPort is the slave's own
		slave.settings.put("rmiLookupPort", "" + TestServer.freePort());
		slave.settings.put("rmiSlavePort", "" + TestServer.freePort());
		int before = failedTries();
		slave.start();
		try {
			// The slave tries 10 seconds after start and every 10 seconds after that
			for (long end = System.currentTimeMillis() + 60000; failedTries() == before && System.currentTimeMillis() < end;) {
				Thread.sleep(500);
			}
			assertTrue(failedTries() > before);
			assertFalse(SlaveFacade.getInstance().isMasterAlive());

			String[] reply = PlugInClient.ask(slave.port("connectorServerPort"), PlugInClient.request(1, "Subject: Hello there\r\n\r\nJust a note.\r\n"));
			assertEquals("201", reply[0]);
		} finally {
			ServerStarter.shutdown();
		}
	}
}
