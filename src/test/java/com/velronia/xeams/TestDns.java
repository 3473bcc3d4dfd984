package com.velronia.xeams;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A DNS server on this machine for the tests: Debian's dnsmasq on a free loopback port. It answers
 * the records it is given (dnsmasq options such as "txt-record=example.test,v=spf1 -all",
 * "mx-host=example.test,mail.example.test,10", "host-record=mail.example.test,192.0.2.25") and
 * NXDOMAIN for any other name, so that no lookup leaves the machine. address() is the value for
 * AppConfig's dnsServer.
 */
public class TestDns {

	private final int port;
	private final Process process;

	public TestDns(String... records) throws IOException, InterruptedException {
		port = TestServer.freePort();
		File log = new File("dnsmasq-" + port + ".log").getAbsoluteFile();
		List<String> cmd = new ArrayList<String>();
		for (String option : new String[] { "keep-in-foreground", "listen-address=127.0.0.1", "bind-interfaces", "port=" + port, "no-resolv",
				"no-hosts", "conf-file=/dev/null", "log-facility=-", "pid-file=" + log.getParent() + "/dnsmasq-" + port + ".pid", "address=/#/" }) {
			cmd.add("--" + option);
		}
		for (String record : records) {
			cmd.add("--" + record);
		}
		cmd.add(0, "dnsmasq");
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath())).contains("started"); i++) {
			if (!process.isAlive()) {
				throw new IOException("dnsmasq did not start: " + new String(Files.readAllBytes(log.toPath())));
			}
			Thread.sleep(50);
		}
	}

	public String address() {
		return "127.0.0.1:" + port;
	}

	public void stop() {
		process.destroy();
	}
}
