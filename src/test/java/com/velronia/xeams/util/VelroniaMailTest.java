package com.velronia.xeams.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.users.UserManager;

/**
 * VelroniaMail's console client, set by its -D settings, reads a user's new mail from the
 * program's own POP3 server, answering its questions from standard input.
 */
public class VelroniaMailTest {

	@Test
	public void readsNewMailFromThePop3Server() throws Exception {
		String user = "console@example.com";
		new File("config").mkdirs();
		DirectoryIO.delete(new File("UserRepository/console_example.com"));
		new File("config/SpamKey.idx").delete();
		Files.write(new File("config/UserConfig.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UserConfiguration><users>"
				+ "<user><email>" + user + "</email><password>pw</password></user></users></UserConfiguration>\n").getBytes("UTF-8"));
		TestServer server = new TestServer();
		server.start();
		try {
			String date = TGlob.calculateDateString();
			String name = "00001_0_" + date + "_8001.eml";
			Files.write(new File(RulesProfile.getFolderName(RulesProfile.GOOD, date, true), name).toPath(),
					("From: sender@example.net\r\nTo: " + user + "\r\nSubject: Console test\r\n\r\nHello console\r\n").getBytes("ISO-8859-1"));
			UserManager.getInstance().getUser(user).getFolders().saveEmail(name, null, 1, false);

			System.setProperty("Protocol", "pop3");
			System.setProperty("UID", user);
			System.setProperty("PWD", "pw");
			System.setProperty("Host", "127.0.0.1:" + server.port("pop3Port"));
			System.setProperty("UserEmail", user);
			// the first run: do not reply, do not delete, send nothing, ENTER; the second: send nothing, ENTER
			System.setIn(new ByteArrayInputStream("n\nn\nn\n\nn\n\n".getBytes()));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream old = System.out;
			System.setOut(new PrintStream(out, true));
			try {
				VelroniaMail.main(new String[0]);
				VelroniaMail.main(new String[0]);
			} finally {
				System.setOut(old);
			}
			String said = out.toString();
			assertTrue(said, said.contains("Will connect to   - pop3://console%40example.com:pw@127.0.0.1:" + server.port("pop3Port")));
			assertTrue(said, said.contains("Total messages: 1"));
			assertTrue(said, said.contains("sender@example.net, "));
			assertTrue(said, said.contains(" - Console test - "));
			assertTrue(said, said.contains("Hello console"));
			// the second run finds no new mail: the first kept the message's id in config/SpamKey.idx
			assertTrue(said, said.contains("Total messages: 0"));
		} finally {
			ServerStarter.shutdown();
		}
	}
}
