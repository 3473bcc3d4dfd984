package com.velronia.commons.util.net.pop3.server;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.mail.pop3.POP3Folder;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.users.UserManager;

/**
 * POP3 and POP3S sessions against the started server, for users of config/UserConfig.xml whose
 * messages are placed in their Inbox through UserFolders.
 */
public class Pop3ServerWorkerTest {

	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		new File("config").mkdirs();
		String users = "";
		for (String name : new String[] { "reader", "secure", "order", "guard" }) {
			users += "<user><email>" + name + "@example.com</email><password>pw-" + name + "</password></user>";
			DirectoryIO.delete(new File("UserRepository/" + name + "_example.com"));
		}
		Files.write(new File("config/UserConfig.xml").toPath(),
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UserConfiguration><users>" + users + "</users></UserConfiguration>\n").getBytes("UTF-8"));

		File keystore = new File("config/pop3test.p12").getAbsoluteFile();
		keystore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "pop3",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());

		server = new TestServer();
		server.settings.put("pop3SSLPort", "" + TestServer.freePort());
		server.settings.put("sslCertificateFileName", keystore.getPath());
		server.settings.put("sslCertificatePassword", "changeit");
		server.settings.put("sslCertKeystoreType", "PKCS12");
		server.start();
	}

	/**
	 * Puts a message into the user's Inbox the way delivery does: the .eml file in the good mail
	 * folder of today, its record through UserFolders.
	 */
	private static void place(String user, int lcid, String subject) throws IOException {
		String date = TGlob.calculateDateString();
		String name = "00001_0_" + date + "_" + lcid + ".eml";
		File eml = new File(RulesProfile.getFolderName(RulesProfile.GOOD, date, true), name);
		Files.write(eml.toPath(), ("From: sender@example.net\r\nTo: " + user + "\r\nSubject: " + subject
				+ "\r\n\r\nFirst line of " + subject + "\r\n.starts with a dot\r\nlast line\r\n").getBytes("ISO-8859-1"));
		UserManager.getInstance().getUser(user).getFolders().saveEmail(name, null, 1, false);
	}

	private static Store connect(String protocol, String port, String user, String password, ByteArrayOutputStream trace) throws Exception {
		Properties props = new Properties();
		props.put("mail.pop3s.ssl.trust", "*");
		Session session = Session.getInstance(props);
		if (trace != null) {
			session.setDebug(true);
			session.setDebugOut(new PrintStream(trace, true));
		}
		Store store = session.getStore(protocol);
		store.connect("127.0.0.1", server.port(port), user, password);
		return store;
	}

	@Test
	public void aMailProgramReadsAndDeletesMail() throws Exception {
		place("reader@example.com", 7001, "first");
		place("reader@example.com", 7002, "second");
		ByteArrayOutputStream trace = new ByteArrayOutputStream();

		Store store = connect("pop3", "pop3Port", "reader@example.com", "pw-reader", trace);
		POP3Folder inbox = (POP3Folder) store.getFolder("INBOX");
		inbox.open(Folder.READ_WRITE);
		assertEquals(2, inbox.getMessageCount());
		Message first = inbox.getMessage(1);
		Message second = inbox.getMessage(2);
		assertEquals("first", first.getSubject());
		assertEquals("Inbox:7001", inbox.getUID(first));
		assertEquals("Inbox:7002", inbox.getUID(second));
		String body = "First line of first\r\n.starts with a dot\r\nlast line\r\n";
		// The size that LIST gives, less the header that TOP gave
		assertEquals(body.length(), first.getSize());
		assertEquals(body, first.getContent());
		first.setFlag(Flags.Flag.DELETED, true);
		inbox.close(true);
		store.close();
		for (String command : new String[] { "STAT", "LIST 1", "UIDL", "TOP 1 0", "RETR 1", "DELE 1", "QUIT" }) {
			assertTrue(command + " was not sent", trace.toString().contains(command));
		}

		store = connect("pop3", "pop3Port", "reader@example.com", "pw-reader", null);
		inbox = (POP3Folder) store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		assertEquals(1, inbox.getMessageCount());
		assertEquals("Inbox:7002", inbox.getUID(inbox.getMessage(1)));
		assertEquals("second", inbox.getMessage(1).getSubject());
		inbox.close(false);
		store.close();

		try {
			connect("pop3", "pop3Port", "reader@example.com", "wrong", null);
			fail("a wrong password was accepted");
		} catch (AuthenticationFailedException expected) {
		}
	}

	@Test
	public void pop3sServesTheMailboxWithTheConfiguredKeystore() throws Exception {
		place("secure@example.com", 7101, "over tls");
		Store store = connect("pop3s", "pop3SSLPort", "secure@example.com", "pw-secure", null);
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		assertEquals(1, inbox.getMessageCount());
		assertEquals("over tls", inbox.getMessage(1).getSubject());
		inbox.close(false);
		store.close();
	}

	/**
	 * A line-by-line POP3 connection from the given local address.
	 */
	private static class Client {
		private Socket socket;
		private BufferedReader in;
		private Writer out;

		Client(String localAddress) throws IOException {
			socket = new Socket(InetAddress.getByName("127.0.0.1"), server.port("pop3Port"), InetAddress.getByName(localAddress), 0);
			socket.setSoTimeout(20000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			out = new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1");
			assertTrue(in.readLine().startsWith("+OK"));
		}

		String send(String line) throws IOException {
			out.write(line + "\r\n");
			out.flush();
			return in.readLine();
		}

		/** Sends a command that answers with a list and returns the list's lines. */
		String list(String line) throws IOException {
			String reply = send(line);
			assertTrue(reply, reply.startsWith("+OK"));
			StringBuilder lines = new StringBuilder();
			while (!(line = in.readLine()).equals(".")) {
				lines.append(line).append('|');
			}
			return lines.toString();
		}

		boolean login(String user, String password) throws IOException {
			assertTrue(send("USER " + user).startsWith("+OK"));
			return send("PASS " + password).startsWith("+OK");
		}

		void close() throws IOException {
			socket.close();
		}
	}

	@Test
	public void badLoginsAreRefused() throws Exception {
		place("guard@example.com", 7201, "guarded");
		Client c = new Client("127.0.0.1");
		assertFalse(c.login("guard@example.com", "wrong"));
		assertFalse(c.login("nobody@example.com", "pw-guard"));
		assertTrue(c.login("guard@example.com", "pw-guard"));

		// The maildrop is locked while the session lasts
		Client second = new Client("127.0.0.1");
		second.send("USER guard@example.com");
		assertEquals("-ERR Unable to lock the maildrop", second.send("PASS pw-guard"));
		assertEquals("+OK Bye", c.send("QUIT"));
		c.close();
		Thread.sleep(200);
		assertTrue(second.login("guard@example.com", "pw-guard"));
		second.close();

		// An address that failed as often as the threshold (5 by default) is refused even the right password
		Client attacker = new Client("127.0.0.2");
		for (int i = 0; i < 5; i++) {
			assertFalse(attacker.login("guard@example.com", "guess" + i));
		}
		assertFalse(attacker.login("guard@example.com", "pw-guard"));
		attacker.close();
	}

	@Test
	public void commandsOutOfOrderAreRefused() throws Exception {
		place("order@example.com", 7301, "one");
		place("order@example.com", 7302, "two");
		place("order@example.com", 7303, "three");
		Client c = new Client("127.0.0.1");
		assertEquals("-ERR Log in first", c.send("STAT"));
		assertEquals("-ERR Log in first", c.send("RETR 1"));
		assertEquals("-ERR Send USER first", c.send("PASS pw-order"));
		assertEquals("-ERR XYZZY is not supported", c.send("XYZZY"));
		assertTrue(c.login("order@example.com", "pw-order"));
		assertEquals("-ERR Already logged in", c.send("USER order@example.com"));
		assertEquals("-ERR TOP requires 2 parameters", c.send("TOP 1"));
		assertEquals("-ERR No such message", c.send("RETR 4"));
		assertEquals("-ERR No such message", c.send("DELE x"));

		assertTrue(c.send("DELE 2").startsWith("+OK"));
		assertEquals("-ERR Message 2 already deleted", c.send("DELE 2"));
		assertEquals("-ERR Message 2 already deleted", c.send("RETR 2"));
		assertTrue(c.list("LIST").matches("1 \\d+\\|3 \\d+\\|"));
		assertTrue(c.send("STAT").startsWith("+OK 2 "));
		assertEquals("+OK", c.send("RSET"));
		assertEquals("1 Inbox:7301|2 Inbox:7302|3 Inbox:7303|", c.list("UIDL"));

		// A connection dropped without QUIT deletes nothing
		assertTrue(c.send("DELE 1").startsWith("+OK"));
		c.close();
		Thread.sleep(200);
		c = new Client("127.0.0.1");
		assertTrue(c.login("order@example.com", "pw-order"));
		assertTrue(c.send("STAT").startsWith("+OK 3 "));
		c.send("QUIT");
		c.close();
	}
}
