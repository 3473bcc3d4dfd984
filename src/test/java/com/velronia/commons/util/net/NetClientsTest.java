package com.velronia.commons.util.net;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Security;

import org.junit.Test;

/**
 * The whois and daytime clients against small servers on this machine, and the list of security
 * providers.
 */
public class NetClientsTest {

	/**
	 * A server on a free loopback port that answers each connection with the reply, with the
	 * line the client sent in place of %s, and closes it
	 */
	private static int serve(final String reply) throws Exception {
		final ServerSocket server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try {
				for (;;) {
					Socket s = server.accept();
					String query = "";
					if (reply.contains("%s")) {
						InputStream in = s.getInputStream();
						for (int c; (c = in.read()) != '\n' && c != -1;) {
							query += (char) c;
						}
					}
					s.getOutputStream().write(String.format(reply, query.trim()).getBytes("US-ASCII"));
					s.close();
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	@Test
	public void whoisAsksTheServerGivenAndGivesItsAnswer() throws Exception {
		int port = serve("Domain Name: EXAMPLE.TEST\r\nQuery was: %s\r\n");
		WhoisClient whois = new WhoisClient();
		whois.setDefaultPort(port);
		assertEquals("Domain Name: EXAMPLE.TEST\r\nQuery was: example.test\r\n", whois.whoisQuery("Example.TEST", "127.0.0.1"));

		ServerSocket closed = new ServerSocket(0);
		closed.close();
		whois.setDefaultPort(closed.getLocalPort());
		assertEquals("Could not connect to WHOIS server", whois.whoisQuery("example.test", "127.0.0.1"));
	}

	@Test
	public void daytimeReadsTheServersTime() throws Exception {
		int port = serve("Thursday, December 17, 2026 04:00:00-UTC\r\n");
		DaytimeTCPClient daytime = new DaytimeTCPClient();
		daytime.connect("127.0.0.1", port);
		assertEquals("Thursday, December 17, 2026 04:00:00-UTC\r\n", daytime.getTime());
		daytime.disconnect();
	}

	@Test
	public void listsTheSecurityProviders() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			SecurityProviderList.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString(), out.toString().contains("SunJCE - com.sun.crypto.provider.SunJCE"));
		assertTrue(out.toString(), out.toString().endsWith("Total providers: " + Security.getProviders().length + System.lineSeparator()));
	}
}
