package com.velronia.xeams.stagingserver;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.users.UserManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests of the staging server, the queue, the POP fetcher and the mailing lists share:
 * the working folder with the user alice@example.com (password "secret") and profile 1 without
 * the MX check of the sender's domain (there is no DNS here).
 */
public final class StagingTests {

	public static final String USER = "alice@example.com";

	private StagingTests() {
	}

	/** Lays out the working folder; the caller may add files before ServerStarter.main */
	public static void layOut(TestServer server) throws IOException {
		server.layOut();
		File profile = new File("config/Profile_1.xml");
		String xml = new String(Files.readAllBytes(profile.toPath()), "UTF-8");
		write("config/Profile_1.xml", xml.replaceAll("<domainWeight>[^<]*</domainWeight>", "<domainWeight>0</domainWeight>"));
		write("config/UserConfig.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UserConfiguration>\n<users>\n<user>\n"
				+ "<email>" + USER + "</email>\n<password>secret</password>\n</user>\n</users>\n</UserConfiguration>\n");
		// what earlier test classes left in the shared working folder
		TGlob.deleteDirectory(new File("UserRepository"));
		TGlob.deleteDirectory(new File("OutboundMailQueue"));
		TGlob.deleteDirectory(new File("MailingListSubs"));
	}

	/** Stops the server and removes what these tests add to the shared working folder */
	public static void stop() {
		ServerStarter.shutdown();
		for (String f : new String[] { "config/UserConfig.xml", "config/CustomRejection.dat", "config/MailingListConfig.xml", "hosts.txt",
				"smartHosts.dat" }) {
			new File(f).delete();
		}
		TGlob.deleteDirectory(new File("OutboundMailQueue"));
		TGlob.deleteDirectory(new File("MailingListSubs"));
	}

	public static void write(String path, String text) throws IOException {
		Files.write(new File(path).toPath(), text.getBytes("UTF-8"));
	}

	/** The messages in the user's folder (Inbox, Junk...) */
	public static List folder(String name) {
		return UserManager.getInstance().getUser(USER).getFolders().fetchEmailHolders(name, 1, 1000);
	}

	/** Waits up to the given seconds for the condition; returns whether it came true */
	public static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
