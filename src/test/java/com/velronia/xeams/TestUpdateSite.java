package com.velronia.xeams;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * The stand-in of the vendor's site (stubs/UpdateSite.java) for a test, on a free loopback port,
 * with its version list at the given build.
 */
public class TestUpdateSite {

	public final int port;
	private final Process process;

	public TestUpdateSite(int build) throws IOException {
		port = TestServer.freePort();
		File stub = new File(System.getProperty("basedir", "../.."), "stubs/UpdateSite.java");
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", stub.getPath(), "" + port, "" + build)
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.startsWith("Update site stand-in")) {
			throw new IOException("The update site stand-in did not start: " + line);
		}
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (IOException e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	/** Points the shipped config/skin.dat of the working folder at the stand-in on the port */
	public static void pointSkinAt(int port, File workingFolder) throws IOException {
		File skin = new File(workingFolder, "config/skin.dat");
		String text = new String(Files.readAllBytes(skin.toPath()), "ISO-8859-1");
		Files.write(skin.toPath(), text.replace("127.0.0.1:8088", "127.0.0.1:" + port).getBytes("ISO-8859-1"));
	}

	public void stop() {
		process.destroy();
	}
}
