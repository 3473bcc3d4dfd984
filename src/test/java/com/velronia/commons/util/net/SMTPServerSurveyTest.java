package com.velronia.commons.util.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import com.velronia.xeams.TestDns;

/**
 * SMTPServerSurvey asks for a file of domains and an output file, looks up each domain's mail
 * servers (here in a DNS server on this machine, default.dns.server) and writes the greeting
 * each sends on the SMTP port. The mail servers listen on port 25 of loopback addresses of
 * their own (the port is SMTP's; binding it needs root).
 */
public class SMTPServerSurveyTest {

	private final Set<String> quits = new TreeSet<String>();

	/** A mail server at ip:25 that greets each client and notes the command it gets back */
	private void greet(String ip, final String greeting) throws Exception {
		final ServerSocket server = new ServerSocket(25, 50, InetAddress.getByName(ip));
		Thread t = new Thread(() -> {
			try {
				for (;;) {
					Socket s = server.accept();
					s.getOutputStream().write(greeting.getBytes("US-ASCII"));
					InputStream in = s.getInputStream();
					String line = "";
					for (int c; (c = in.read()) != '\n' && c != -1;) {
						line += (char) c;
					}
					synchronized (quits) {
						quits.add(ip + " " + line.trim());
					}
					s.close();
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test
	public void writesTheGreetingOfEachMailServerOfEachDomain() throws Exception {
		String net = "127.25." + (1 + new Random().nextInt(250)) + ".";
		greet(net + "1", "220-mx1.one.test ESMTP ready\r\n220 second line\r\n");
		greet(net + "2", "220 mx2.one.test hello\r\n");
		TestDns dns = new TestDns("mx-host=one.test,mx1.one.test,10", "mx-host=one.test,mx2.one.test,20",
				"host-record=mx1.one.test," + net + "1", "host-record=mx2.one.test," + net + "2",
				"mx-host=dead.test,mx.dead.test,10", "host-record=mx.dead.test," + net + "3");
		try {
			System.setProperty("default.dns.server", dns.address());
			Files.write(new File("domains.txt").toPath(), "# domains\none.test\nnodot\ndead.test\nunknown.test\n".getBytes());
			new File("survey.txt").delete();
			System.setIn(new ByteArrayInputStream("domains.txt\nsurvey.txt\n".getBytes()));
			SMTPServerSurvey.main(new String[0]);
		} finally {
			dns.stop();
		}
		assertEquals("\"one.test\",\"" + net + "1\",\"220-mx1.one.test ESMTP ready 220 second line\"\n"
				+ "\"one.test\",\"" + net + "2\",\"220 mx2.one.test hello\"\n"
				+ "\"dead.test\",\"" + net + "3\",\"Connection refused\"\n",
				new String(Files.readAllBytes(new File("survey.txt").toPath())).replace("\r\n", "\n"));
		for (int i = 0; i < 100 && quits.size() < 2; i++) { // each server notes it on its own thread
			Thread.sleep(50);
		}
		synchronized (quits) {
			assertEquals("[" + net + "1 QUIT, " + net + "2 QUIT]", quits.toString());
		}
	}
}
