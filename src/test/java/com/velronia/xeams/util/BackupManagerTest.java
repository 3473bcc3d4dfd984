package com.velronia.xeams.util;

import static org.junit.Assert.*;

import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;

import java.io.File;

import org.junit.Test;

public class BackupManagerTest {

	@Test
	public void theSchedulerBacksTheDatabaseUpIntoTheWeekdaysFolderOnceADay() throws Exception {
		File backup = new File("dbBackup", TGlob.calculateWeekday());
		DirectoryIO.delete(backup);
		TestServer server = new TestServer();
		server.start();
		ScheduledTaskManager.getInstance().forceRun();
		assertTrue(new File(backup, "xeamsDB/service.properties").isFile());
		assertTrue(new File(backup, "xeamsDB/seg0").list().length > 0);
		// The next run of the same day makes none
		DirectoryIO.delete(backup);
		ScheduledTaskManager.getInstance().forceRun();
		ServerStarter.shutdown();
		assertFalse(backup.exists());
	}
}
