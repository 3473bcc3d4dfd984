package com.velronia.xeams.util;

import static org.junit.Assert.*;

import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;

import java.io.File;

import org.junit.Test;

public class BackupManagerTest {

	@Test
	public void backupWritesTheDatabaseIntoTheWeekdaysFolder() throws Exception {
		File backup = new File("dbBackup", TGlob.calculateWeekday());
		DirectoryIO.delete(backup);
		TestServer server = new TestServer();
		server.start();
		BackupManager.getInstance().backupNow();
		ServerStarter.shutdown();
		assertTrue(new File(backup, "xeamsDB/service.properties").isFile());
		assertTrue(new File(backup, "xeamsDB/seg0").list().length > 0);
	}
}
