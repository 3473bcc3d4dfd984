package com.velronia.xeams.util;

import static org.junit.Assert.*;

import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.rulesengine.EmlFileNameFilter;
import com.velronia.xeams.stagingserver.SmtpSession;
import com.velronia.xeams.stagingserver.StagingTests;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The outbound queue behind the staging server. hosts.txt (LocalDNS) sends mail for
 * unreachable.test to a closed port, for refusing.test (written Refusing.Test: names match in any
 * case) to a server that refuses every recipient
 * and for example.com (the bounces to alice) to the sink; any other domain goes through the smart
 * host, which is the same sink. The test drives the queue's passes itself.
 */
public class SmtpQueueTest {

	/** An SMTP server on a loopback port that answers RCPT with the given reply */
	static class Sink {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		final AtomicInteger recipients = new AtomicInteger();
		final ServerSocket server;

		Sink(String rcptReply) throws IOException {
			server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread t = new Thread(() -> {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
						OutputStream out = s.getOutputStream();
						out.write("220 sink\r\n".getBytes());
						for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT");) {
							String reply = "250 OK";
							if (line.startsWith("RCPT")) {
								recipients.incrementAndGet();
								reply = rcptReply;
							} else if (line.equals("DATA")) {
								out.write("354 go ahead\r\n".getBytes());
								StringBuilder msg = new StringBuilder();
								while ((line = in.readLine()) != null && !line.equals(".")) {
									msg.append(line).append("\r\n");
								}
								messages.add(msg.toString());
							}
							out.write((reply + "\r\n").getBytes());
						}
					} catch (IOException closed) {
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}

		String at() {
			return "127.0.0.1:" + server.getLocalPort();
		}
	}

	private static TestServer server;
	private static Sink sink;
	private static Sink refusing;

	@BeforeClass
	public static void start() throws Exception {
		sink = new Sink("250 OK");
		refusing = new Sink("550 5.1.1 no such user");
		server = new TestServer();
		server.settings.put("smtpRetryCount", "2");
		// the staging server applies the rules before it answers a message
		server.settings.put("asychProcessingForStaging", "false");
		StagingTests.layOut(server);
		StagingTests.write("smartHosts.dat", "sink|127.0.0.1|" + sink.server.getLocalPort() + "|||false|false|false\n");
		StagingTests.write("hosts.txt", "unreachable.test\t127.0.0.1:" + TestServer.freePort() + "\nRefusing.Test\t" + refusing.at()
				+ "\nexample.com\t" + sink.at() + "\n");
		ServerStarter.main(new String[0]);
	}

	@AfterClass
	public static void stop() throws IOException {
		StagingTests.stop();
		sink.server.close();
		refusing.server.close();
	}

	private static File[] queued() {
		File[] files = new File(SmtpQueue.queueDirName).listFiles(new EmlFileNameFilter());
		return files == null ? new File[0] : files;
	}

	/** alice logs in and sends to the recipient; returns when the message is in the queue */
	private static void send(String recipient, String subject) throws Exception {
		SmtpSession s = new SmtpSession("127.0.0.1", server.port("smtpPort"));
		assertTrue(s.login(StagingTests.USER, "secret").startsWith("235"));
		assertTrue(s.mail(StagingTests.USER, recipient, subject).startsWith("250"));
		s.close();
		// the file is written first, then the queue enters it
		assertTrue(StagingTests.waitFor(20, () -> queued().length == 1 && SmtpQueue.getInstance().entries.containsKey(queued()[0].getName())));
	}

	@Test
	public void deliversARemoteMessageThroughTheSmartHostOnTheNextPass() throws Exception {
		// the retry interval applies to retries only
		AppConfig.getInstance().setSmtpRetryInterval(30);
		send("dave@far.test", "Through the smart host");
		SmtpQueue.getInstance().processQueue();
		String msg = sink.messages.poll(10, TimeUnit.SECONDS);
		assertNotNull(msg);
		assertTrue(msg.contains("Subject: Through the smart host"));
		assertTrue(msg, msg.contains("X-LCID: ") && msg.contains("Received: "));
		assertEquals(0, queued().length);
	}

	@Test
	public void retriesAnUnreachableHostThenBouncesToTheSender() throws Exception {
		AppConfig.getInstance().setSmtpRetryInterval(0);
		send("eve@unreachable.test", "Nobody listens");
		SmtpQueue.getInstance().processQueue();
		SmtpQueue.getInstance().processQueue();
		assertEquals(1, queued().length);
		assertTrue(sink.messages.isEmpty());
		// the third pass finds the retry count used up
		SmtpQueue.getInstance().processQueue();
		assertEquals(0, queued().length);
		String ndr = sink.messages.poll(10, TimeUnit.SECONDS);
		assertNotNull(ndr);
		assertTrue(ndr.contains("To: " + StagingTests.USER));
		assertTrue(ndr.contains("Delivery Status Notification(FAILURE)"));
		assertTrue(ndr.contains("eve@unreachable.test"));
	}

	@Test
	public void bouncesAtOnceWhenTheServerRefusesTheRecipientForGood() throws Exception {
		AppConfig.getInstance().setSmtpRetryInterval(0);
		send("frank@refusing.test", "Refused");
		SmtpQueue.getInstance().processQueue();
		assertEquals(0, queued().length);
		assertEquals(1, refusing.recipients.get());
		String ndr = sink.messages.poll(10, TimeUnit.SECONDS);
		assertNotNull(ndr);
		assertTrue(ndr.contains("frank@refusing.test"));
		assertTrue(ndr.contains("Remote host said: 550"));
	}
}
