package com.velronia.xeams.imap;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.SubjectTerm;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.users.UserManager;

/**
 * IMAP sessions against the started server for a user of config/UserConfig.xml whose Inbox holds
 * three messages placed through UserFolders: a plain one, a multipart/mixed one with a nested
 * multipart/alternative and an attachment with RFC 2231 parameters, and one that forwards a
 * message as message/rfc822. IMAPS uses a key store that the test makes with keytool.
 */
public class ImapServerTest {

	private static final String USER = "imapreader@example.com";

	private static final String LUNCH = "From: carol@example.org\r\nTo: " + USER + "\r\nSubject: Lunch\r\n"
			+ "Date: Tue, 4 Jun 2024 12:00:00 +0000\r\n\r\nLunch at noon?\r\n";

	private static final String REPORT = "From: \"Bob Sender\" <bob@example.org>\r\nTo: Jane <" + USER + ">\r\n"
			+ "Subject: Quarterly report\r\nDate: Mon, 3 Jun 2024 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"outer\"\r\n\r\n"
			+ "--outer\r\nContent-Type: multipart/alternative; boundary=\"inner\"\r\n\r\n"
			+ "--inner\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nFigures are up.\r\n"
			+ "--inner\r\nContent-Type: text/html; charset=us-ascii\r\n\r\n<p>Figures are up.</p>\r\n--inner--\r\n\r\n"
			+ "--outer\r\nContent-Type: application/pdf; name*0=\"quarterly-\"; name*1=\"report.pdf\"\r\n"
			+ "Content-Disposition: attachment; filename*=utf-8''r%C3%A9sum%C3%A9.pdf\r\n"
			+ "Content-Transfer-Encoding: base64\r\n\r\nJVBERi0xLjQK\r\n--outer--\r\n";

	private static final String FORWARD = "From: dave@example.org\r\nTo: " + USER + "\r\nSubject: Fwd: Minutes\r\n"
			+ "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
			+ "--b1\r\nContent-Type: text/plain\r\n\r\nSee below.\r\n"
			+ "--b1\r\nContent-Type: message/rfc822\r\n\r\nFrom: erin@example.org\r\nSubject: Minutes\r\n"
			+ "MIME-Version: 1.0\r\nContent-Type: multipart/alternative; boundary=\"b2\"\r\n\r\n"
			+ "--b2\r\nContent-Type: text/plain\r\n\r\nMinutes text.\r\n--b2\r\nContent-Type: text/html\r\n\r\n"
			+ "<p>Minutes</p>\r\n--b2--\r\n--b1--\r\n";

	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		new File("config").mkdirs();
		DirectoryIO.delete(new File("UserRepository/imapreader_example.com"));
		Files.write(new File("config/UserConfig.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UserConfiguration><users>"
				+ "<user><email>" + USER + "</email><password>secret</password></user></users></UserConfiguration>\n").getBytes("UTF-8"));
		File keystore = new File("config/imaptest.p12").getAbsoluteFile();
		keystore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "imap",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());

		server = new TestServer();
		server.settings.put("imapSSLPort", "" + TestServer.freePort());
		server.settings.put("sslCertificateFileName", keystore.getPath());
		server.settings.put("sslCertificatePassword", "changeit");
		server.settings.put("sslCertKeystoreType", "PKCS12");
		server.start();

		// As delivery does: the .eml file in today's good mail folder, its record through UserFolders
		String[] messages = { LUNCH, REPORT, FORWARD };
		String date = TGlob.calculateDateString();
		for (int i = 0; i < messages.length; i++) {
			String name = "00001_0_" + date + "_" + (9001 + i) + ".eml";
			Files.write(new File(RulesProfile.getFolderName(RulesProfile.GOOD, date, true), name).toPath(), messages[i].getBytes("UTF-8"));
			UserManager.getInstance().getUser(USER).getFolders().saveEmail(name, null, 1, false);
		}
	}

	@Test
	public void aMailProgramReadsSearchesFlagsAndExpungesTheInbox() throws Exception {
		Store store = Session.getInstance(new Properties()).getStore("imap");
		try {
			store.connect("127.0.0.1", server.port("imapPort"), USER, "wrong");
			fail("logged in with a wrong password");
		} catch (AuthenticationFailedException e) {
			assertEquals("LOGIN failed", e.getMessage());
		}
		store.connect("127.0.0.1", server.port("imapPort"), USER, "secret");

		List<String> folders = new ArrayList<String>();
		for (Folder folder : store.getDefaultFolder().list("*")) {
			folders.add(folder.getFullName());
		}
		assertTrue(folders.toString(), folders.containsAll(Arrays.asList("Inbox", "Junk", "PossibleJunk")));

		IMAPFolder inbox = (IMAPFolder) store.getFolder("INBOX");
		inbox.open(Folder.READ_WRITE);
		Message[] messages = inbox.getMessages();
		assertEquals(3, messages.length);
		FetchProfile envelope = new FetchProfile();
		envelope.add(FetchProfile.Item.ENVELOPE);
		inbox.fetch(messages, envelope);
		Message report = messages[1];
		assertEquals("Quarterly report", report.getSubject());
		assertEquals("Bob Sender <bob@example.org>", report.getFrom()[0].toString());
		assertEquals("Jane <" + USER + ">", report.getRecipients(Message.RecipientType.TO)[0].toString());

		// The body structure, a part of the nested multipart, the attachment's RFC 2231 name, and a
		// part of the forwarded message
		Multipart mixed = (Multipart) report.getContent();
		assertEquals("<p>Figures are up.</p>", ((Multipart) mixed.getBodyPart(0).getContent()).getBodyPart(1).getContent());
		assertEquals("résumé.pdf", mixed.getBodyPart(1).getFileName());
		Message minutes = (Message) ((Multipart) messages[2].getContent()).getBodyPart(1).getContent();
		assertEquals("Minutes", minutes.getSubject());
		assertEquals("Minutes text.", ((Multipart) minutes.getContent()).getBodyPart(0).getContent());

		assertArrayEquals(new Message[] { report }, inbox.search(new SubjectTerm("quarterly")));

		report.setFlag(Flags.Flag.SEEN, true);
		messages[0].setFlag(Flags.Flag.DELETED, true);
		assertArrayEquals(new Message[] { messages[0] }, inbox.expunge());
		// The report is message 1 now, for the server too
		assertEquals(2, inbox.getUID(inbox.getMessage(1)));

		Response[] responses = (Response[]) inbox.doCommand(p -> p.command("FOO", null));
		Response tagged = responses[responses.length - 1];
		assertTrue(tagged.isBAD());
		assertEquals("Unknown command FOO", tagged.getRest());
		inbox.close(false);
		store.close();

		store.connect("127.0.0.1", server.port("imapPort"), USER, "secret");
		Folder again = store.getFolder("INBOX");
		again.open(Folder.READ_ONLY);
		assertEquals(2, again.getMessageCount());
		assertTrue(again.getMessage(1).isSet(Flags.Flag.SEEN));
		store.close();
	}

	@Test
	public void imapsServesTheSameFolders() throws Exception {
		Properties props = new Properties();
		props.put("mail.imaps.ssl.trust", "*");
		Store store = Session.getInstance(props).getStore("imaps");
		store.connect("127.0.0.1", server.port("imapSSLPort"), USER, "secret");
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		assertTrue(inbox.getMessageCount() > 0);
		assertEquals("Quarterly report", inbox.search(new SubjectTerm("quarterly"))[0].getSubject());
		store.close();
	}

	@Test
	public void literalsBodyStructureAndErrors() throws Exception {
		Socket socket = new Socket("127.0.0.1", server.port("imapPort"));
		socket.setSoTimeout(20000);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		OutputStream out = socket.getOutputStream();
		assertEquals("* OK IMAP4rev1 Service Ready", in.readLine());

		assertEquals("a1 BAD Please login first", command(in, out, "a1 SELECT INBOX"));
		// A literal is asked for with a continuation request and read as a string
		assertTrue(command(in, out, "a2 LOGIN {" + USER.length() + "}").startsWith("+ "));
		assertTrue(command(in, out, USER + " {6}").startsWith("+ "));
		assertEquals("a2 OK LOGIN completed", command(in, out, "secret"));
		assertEquals("a3 BAD No mailbox selected", command(in, out, "a3 FETCH 1 (FLAGS)"));

		command(in, out, "a4 EXAMINE Junk");
		assertEquals("a4 OK [READ-ONLY] EXAMINE completed", tagged(in, "a4"));
		// "*" in an empty folder is message 0
		assertEquals("a5 BAD Invalid FETCH arguments", command(in, out, "a5 FETCH 1:* (FLAGS)"));

		assertTrue(command(in, out, "a6 EXAMINE {5}").startsWith("+ "));
		command(in, out, "INBOX");
		assertEquals("a6 OK [READ-ONLY] EXAMINE completed", tagged(in, "a6"));
		String structure = command(in, out, "a7 UID FETCH 2 (BODYSTRUCTURE)");
		assertTrue(structure, structure.endsWith(" FETCH (UID 2 BODYSTRUCTURE ("
				+ "((\"TEXT\" \"PLAIN\" (\"CHARSET\" \"us-ascii\") NIL NIL \"7BIT\" 15 1 NIL NIL NIL)"
				+ "(\"TEXT\" \"HTML\" (\"CHARSET\" \"us-ascii\") NIL NIL \"7BIT\" 22 1 NIL NIL NIL)"
				+ " \"ALTERNATIVE\" (\"BOUNDARY\" \"inner\") NIL NIL)"
				+ "(\"APPLICATION\" \"PDF\" (\"NAME\" \"quarterly-report.pdf\") NIL NIL \"BASE64\" 12 NIL"
				+ " (\"ATTACHMENT\" (\"FILENAME*\" \"utf-8''r%C3%A9sum%C3%A9.pdf\")) NIL)"
				+ " \"MIXED\" (\"BOUNDARY\" \"outer\") NIL NIL))"));
		assertEquals("a7 OK UID FETCH completed", in.readLine());

		// Section numbers: a multipart part is its whole body, MIME is a part's header
		assertTrue(command(in, out, "a8 UID FETCH 2 (BODY.PEEK[1]<0.9> BODY.PEEK[1.MIME])").endsWith(" FETCH (UID 2 BODY[1]<0> {9}"));
		assertEquals("--inner", in.readLine());
		assertEquals(" BODY[1.MIME] {57}", in.readLine());
		assertEquals("Content-Type: multipart/alternative; boundary=\"inner\"", in.readLine());
		assertEquals("", in.readLine());
		assertEquals(")", in.readLine());
		assertEquals("a8 OK UID FETCH completed", in.readLine());

		assertEquals("a9 BAD Unknown command FOO", command(in, out, "a9 FOO"));
		assertEquals("* BYE IMAP4rev1 Server logging out", command(in, out, "a10 LOGOUT"));
		assertEquals("a10 OK LOGOUT completed", in.readLine());
		socket.close();
	}

	/**
	 * Sends a line and returns the first line of the answer.
	 */
	private static String command(BufferedReader in, OutputStream out, String line) throws IOException {
		out.write((line + "\r\n").getBytes("UTF-8"));
		out.flush();
		return in.readLine();
	}

	/**
	 * Reads up to the answer tagged with tag and returns it.
	 */
	private static String tagged(BufferedReader in, String tag) throws IOException {
		String line;
		while (!(line = in.readLine()).startsWith(tag + " ")) {
		}
		return line;
	}
}
