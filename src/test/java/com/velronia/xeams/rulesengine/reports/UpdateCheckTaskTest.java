package com.velronia.xeams.rulesengine.reports;

import static org.junit.Assert.*;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.TestUpdateSite;
import com.velronia.xeams.util.VersionManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.Test;

/**
 * The update check against the stand-in of the vendor's site. The restart ends the JVM, so the
 * server runs in a child JVM (main below) in a folder of its own; its vmPath is a script that
 * records how it is called instead of starting EngineStarter.
 */
public class UpdateCheckTaskTest {

	/**
	 * The child JVM: the server with auto update on, then one update check with its waits (one
	 * minute, then one to sixty) cut short. Exits with 2 if the check returns without a restart.
	 */
	public static void main(String[] args) throws Exception {
		TestServer server = new TestServer();
		server.settings.put("autoUpdateEnabled", "true");
		server.settings.put("vmPath", new File("restart.sh").getAbsolutePath());
		server.layOut();
		TestUpdateSite.pointSkinAt(Integer.parseInt(args[0]), new File("."));
		ServerStarter.main(new String[0]);

		Thread check = new Thread(new UpdateCheckTask(ReportCollectorManager.getInstance()));
		check.start();
		while (check.isAlive()) {
			StackTraceElement[] at = check.getStackTrace();
			if (at.length > 0 && at[0].getClassName().equals("java.lang.Thread") && at[0].getMethodName().startsWith("sleep")) {
				check.interrupt();
			}
			check.join(100);
		}
		Thread.sleep(3000);
		System.exit(2);
	}

	/** Runs the child JVM in test-run/folder against the stand-in; returns its exit code */
	private static int check(File folder, TestUpdateSite site) throws Exception {
		TGlob.deleteDirectory(folder);
		folder.mkdirs();
		File script = new File(folder, "restart.sh");
		Files.write(script.toPath(), "#!/bin/sh\necho \"$@\" > restarted.txt\n".getBytes());
		script.setExecutable(true);
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
				"-Dbasedir=" + new File(System.getProperty("basedir", "../..")).getAbsolutePath(), UpdateCheckTaskTest.class.getName(), "" + site.port)
				.directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "child.log")).start();
		assertTrue("the child JVM did not end", child.waitFor(180, TimeUnit.SECONDS));
		return child.exitValue();
	}

	@Test
	public void downloadsANewerBuildIntoPatchesAndRestartsThroughEngineStarter() throws Exception {
		TestUpdateSite site = new TestUpdateSite(VersionManager.CURRENT_BUILD_NUMBER + 1);
		try {
			File folder = new File("update-newer").getAbsoluteFile();
			assertEquals(0, check(folder, site));
			new JarFile(new File(folder, "patches/Xeams.jar")).close();
			String restart = new String(Files.readAllBytes(new File(folder, "restarted.txt").toPath()));
			assertEquals("-cp cp/ControlPanel.jar com.velronia.xeams.util.EngineStarter\n", restart);
			assertTrue(new String(Files.readAllBytes(new File(folder, "config/AppConfig.xml").toPath()))
					.contains("<sendAutoUpdateNotification>true</sendAutoUpdateNotification>"));
		} finally {
			site.stop();
		}
	}

	@Test
	public void doesNothingWhenTheVersionsMatch() throws Exception {
		TestUpdateSite site = new TestUpdateSite(VersionManager.CURRENT_BUILD_NUMBER);
		try {
			File folder = new File("update-same").getAbsoluteFile();
			assertEquals(2, check(folder, site));
			assertFalse(new File(folder, "patches/Xeams.jar").exists());
			assertFalse(new File(folder, "restarted.txt").exists());
		} finally {
			site.stop();
		}
	}
}
