package com.velronia.xeams.server;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.velronia.commons.util.DirectoryIO;

/**
 * ServerServiceInstaller, run as a user runs it in the install folder: the dry runs print the
 * procrun command made from config/service.properties, and -installService / -uninstallService run
 * it, here procrun's stand-in stubs/Xeams.exe and Windows' "net" stand-in stubs/net, which write
 * down what they are asked.
 */
public class ServerServiceInstallerTest {

	private static final File BASE = new File(System.getProperty("basedir", "../..")).getAbsoluteFile();

	private static final File DIR = new File("service").getAbsoluteFile();

	private static String run(String... args) throws Exception {
		List<String> cmd = new java.util.ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-DLoggingConfigFile=" + new File(BASE, "logconfig.xml"),
				ServerServiceInstaller.class.getName()));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(DIR).redirectErrorStream(true);
		pb.environment().put("PATH", new File(BASE, "stubs") + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out.replaceAll("(?m)^log4j:WARN.*\n", "");
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(DIR, name).toPath()));
	}

	@Test
	public void dryRunsPrintTheProcrunCommandThatInstallAndUninstallRun() throws Exception {
		DirectoryIO.delete(DIR);
		new File(DIR, "config").mkdirs();
		new File(DIR, "lib").mkdirs();
		Files.write(new File(DIR, "lib/xeams-1.0.jar").toPath(), new byte[0]);
		Files.write(new File(DIR, "lib/notes.txt").toPath(), new byte[0]);
		Files.write(new File(DIR, "config/service.properties").toPath(),
				"service.name=XeamsTest\nservice.description=Xeams test service\nadditional.options.1=-Xmx512m\n".getBytes());
		assertEquals("ServerServiceInstaller: Unable to locate Xeams.exe\n", run("-dri"));

		Files.copy(new File(BASE, "stubs/Xeams.exe").toPath(), new File(DIR, "Xeams.exe").toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		String exe = DIR + "/Xeams.exe";
		List<String> install = Arrays.asList("//IS//XeamsTest", "--DisplayName=Xeams test service", "--Install=" + exe, "--Jvm=auto",
				"--Startup=auto", "--StartMode=jvm", "--StopMode=jvm", "--StartClass=com.velronia.xeams.server.ServerService",
				"--StopClass=com.velronia.xeams.server.ServerService", "--StartMethod=start", "--StopMethod=stop",
				"--Classpath=" + DIR + "/lib/xeams-1.0.jar", "--LogPath=" + DIR + "/logs", "--LogPrefix=XeamsTest",
				"--StdOutput=" + DIR + "/logs\\SrvStdOut.log", "--StdError=" + DIR + "/logs\\SrvStdErr.log", "--PidFile=Service.pid",
				"--JvmOptions=-Xmx512m");
		assertEquals(exe + " " + String.join(" ", install) + " \n", run("-dri"));
		assertEquals(exe + " //DS//XeamsTest \n", run("-dru"));
		assertFalse(new File(DIR, "procrun-calls.txt").exists());

		assertEquals("", run("-installService"));
		assertEquals(String.join("\n", install) + "\n\n", read("procrun-calls.txt"));
		assertEquals("start XeamsTest\n", read("net-calls.txt"));
		assertTrue(read("logs/xeams.log"), read("logs/xeams.log").contains("Service installer output:\r\nprocrun stand-in: //IS//XeamsTest (18 arguments)"));

		run("-uninstallService");
		assertTrue(read("procrun-calls.txt").endsWith("\n\n//DS//XeamsTest\n\n"));
		assertTrue(run().startsWith("Usage: ServerServiceInstaller"));
	}
}
