package com.velronia.xeams;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lays out the working folder that the tests run in (target/test-run, set in pom.xml) with the
 * shipped configuration, each port a free one, and starts the server as ServerStarter does.
 */
public class TestServer {

	static {
		// Logging is configured on its first use, which may come before layOut()
		System.setProperty("LoggingConfigFile", "logconfig.xml");
	}

	/**
	 * Settings written into AppConfig.xml (added when it lacks them) and StagingServerConfig.xml:
	 * free ports, and whatever a test puts here before start()
	 */
	public final Map<String, String> settings = new LinkedHashMap<String, String>();

	public TestServer() throws IOException {
		settings.put("proxyPort", "" + freePort());
		settings.put("smtpPort", "" + freePort());
		settings.put("targetSmtpPort", settings.get("smtpPort"));
		settings.put("pop3Port", "" + freePort());
		settings.put("imapPort", "" + freePort());
		settings.put("connectorServerPort", "" + freePort());
		settings.put("webServerPort", "" + freePort());
	}

	public int port(String name) {
		return Integer.parseInt(settings.get(name));
	}

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Copies the shipped config folder and logconfig.xml into the working folder, with the
	 * settings written into AppConfig.xml and StagingServerConfig.xml; the DNS server is one on
	 * this machine unless a test sets its own.
	 */
	public void layOut() throws IOException {
		if (!settings.containsKey("dnsServer")) {
			// The engine's lookups go to a DNS server on this machine, which knows no name
			try {
				settings.put("dnsServer", new TestDns().address());
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		File base = new File(System.getProperty("basedir", "../.."));
		File config = new File("config");
		config.mkdirs();
		for (File f : new File(base, "config").listFiles()) {
			Files.copy(f.toPath(), new File(config, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.copy(new File(base, "logconfig.xml").toPath(), new File("logconfig.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		set(new File(config, "AppConfig.xml"));
		set(new File(config, "StagingServerConfig.xml"));
	}

	private void set(File xml) throws IOException {
		if (!xml.exists()) {
			return;
		}
		String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		for (Map.Entry<String, String> e : settings.entrySet()) {
			String element = "<" + e.getKey() + ">" + e.getValue() + "</" + e.getKey() + ">";
			if (text.contains("<" + e.getKey() + ">")) {
				text = text.replaceAll("<" + e.getKey() + ">[^<]*</" + e.getKey() + ">", element);
			} else if (xml.getName().equals("AppConfig.xml")) {
				text = text.replace("</AppConfiguration>", "\t" + element + "\n</AppConfiguration>");
			}
		}
		Files.write(xml.toPath(), text.getBytes("UTF-8"));
	}

	public void start() throws IOException {
		layOut();
		ServerStarter.main(new String[0]);
	}
}
