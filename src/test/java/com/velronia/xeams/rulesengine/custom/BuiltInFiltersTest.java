package com.velronia.xeams.rulesengine.custom;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestDns;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.rulesengine.EmailCheckResult;
import com.velronia.xeams.rulesengine.EmailMsgHolder;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.util.AppConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.mail.internet.MailDateFormat;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The built-in rules, named by a profile written into the test's config/ and scored through it as
 * the SMTP proxy has the engine do. clamd (Debian's clamav-daemon) runs on a free loopback port
 * with a signature database written here; a local HTTP server is the proxy that the rules'
 * fetches go through and dnsmasq answers the DNS checks.
 */
public class BuiltInFiltersTest {

	private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	/** The rules that profile 5 names, each with its weight */
	private static final Object[] RULES = { "VirusDetector", 100, "ITAAntivirusClient", 100, "ZippedExe", 100,
			"OfficeDocsWithMacro", 100, "EmbeddedImageFilter", 100, "MisleadingLinks", 100, "AntiPhishing", 100,
			"DeepFetch", 100, "ExternalHtmlLinkFilter", 100, "WebBugResources", 100, "EmptyUrl", 100,
			"EncodedUrlFilter", 100, "DomainInspector", 100, "ExternalWebReference", -20,
			"MisspelledWordInSubject", 100, "MisspelledWordsInBody", 100, "Base64Filter", 100, "DateVerificationFilter", 100,
			"ExternalTool", 100 };

	private static Process clamd;
	private static HttpServer web;
	private static TestDns dns;
	/** The URLs that the HTTP server was asked for */
	private static final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());
	private static RulesProfile profile;

	@BeforeClass
	public static void start() throws Exception {
		TestServer server = new TestServer();
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			fetched.add(exchange.getRequestURI().toString());
			byte[] body = path.endsWith(".png") ? png(400, 400) : ("<html>\n<body>\n"
					+ (path.equals("/offer.html") ? "Buy miracle pills now" : "Welcome") + "\n</body>\n</html>\n").getBytes();
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".png") ? "image/png" : "text/html");
			exchange.sendResponseHeaders(path.endsWith(".png") || path.endsWith(".html") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		web.start();
		dns = new TestDns("host-record=spam.test,192.0.2.5", "host-record=spam.test.dbl.spamhaus.org,127.0.1.2",
				"mx-host=example.org,mail.example.org,10");
		int clamdPort = TestServer.freePort();
		server.settings.put("dnsServer", dns.address());
		server.settings.put("clamAVHost", "127.0.0.1");
		server.settings.put("clamdPort", "" + clamdPort);
		server.settings.put("httpProxyEnabled", "true");
		server.settings.put("httpProxyHost", "127.0.0.1");
		server.settings.put("httpProxyPort", "" + web.getAddress().getPort());
		server.layOut();

		StringBuilder rules = new StringBuilder();
		for (int i = 0; i < RULES.length; i += 2) {
			rules.append("<customFilter><className>com.velronia.xeams.rulesengine.custom.").append(RULES[i])
					.append("</className><weight>").append(RULES[i + 1]).append("</weight><enabled>true</enabled></customFilter>\n");
		}
		write("config/Profile_5.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RulesProfile>\n<profileId>5</profileId>\n"
				+ "<contentWeight>100</contentWeight><domainWeight>100</domainWeight><ipWeight>100</ipWeight>\n"
				+ "<possibleThreshold>60</possibleThreshold><scoreThreshold>100</scoreThreshold>\n"
				+ "<bodyFilters><bodyFilter><preProcessor>false</preProcessor><operator>1</operator><searchFor>miracle pills</searchFor>"
				+ "<weight>200</weight><matchCase>false</matchCase></bodyFilter></bodyFilters>\n"
				+ "<customFilters>\n" + rules + "</customFilters>\n</RulesProfile>\n");
		write("config/antiphishing.dat", "phish.example\n");
		write("config/pvictims.dat", "paypal\n");
		// A script that flags an invoice by its exit code and a lottery by its output, and a tool that is not there
		File script = new File("tools/flag.sh").getAbsoluteFile();
		write("tools/flag.sh", "#!/bin/sh\ngrep -q '^Subject: Invoice' \"$1\" && exit 3\ngrep -q '^Subject: Lottery' \"$1\" && printf FLAGGED\nexit 0\n");
		script.setExecutable(true);
		write("config/ExternalTool.xml", "<ExternalToolConfig><tools>\n<tool><path>" + script + "</path><arg>$ENTIRE_EMAIL</arg>"
				+ "<exitCode>3</exitCode><matchPattern>FLAGGED</matchPattern></tool>\n"
				+ "<tool><path>/nonexistent/tool</path><arg>$ENTIRE_EMAIL</arg><exitCode>0</exitCode></tool>\n</tools></ExternalToolConfig>\n");
		write("config/virusFP.hdb", DigestUtils.md5Hex("fingerprinted worm") + ":18:Test.Worm\n");

		// clamd with one hash signature, that of the EICAR test file
		File dir = new File("clamd").getAbsoluteFile();
		write("clamd/test.hdb", DigestUtils.md5Hex(EICAR) + ":68:Eicar-Test-Signature\n");
		write("clamd/clamd.conf", "Foreground yes\nTCPSocket " + clamdPort + "\nTCPAddr 127.0.0.1\nDatabaseDirectory " + dir
				+ "\nTemporaryDirectory " + dir + "\n");
		clamd = new ProcessBuilder("/usr/sbin/clamd", "-c", dir + "/clamd.conf").redirectErrorStream(true)
				.redirectOutput(new File(dir, "clamd.log")).start();
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", clamdPort).close();
				break;
			} catch (IOException e) {
				if (i == 300 || !clamd.isAlive()) {
					throw new IOException("clamd did not start: " + new String(Files.readAllBytes(new File(dir, "clamd.log").toPath())));
				}
				Thread.sleep(100);
			}
		}

		server.start();
		profile = REProfileManager.getInstance().getProfile(5);
	}

	@AfterClass
	public static void stop() {
		ServerStarter.shutdown();
		clamd.destroy();
		web.stop(0);
		dns.stop();
	}

	private static void write(String name, String text) throws IOException {
		File f = new File(name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	private static byte[] png(int width, int height) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] zip(String... namesAndContents) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndContents[i]));
			zip.write(namesAndContents[i + 1].getBytes("ISO-8859-1"));
		}
		zip.close();
		return out.toByteArray();
	}

	private static final String TEXT = "Content-Type: text/plain\r\n\r\nSee you at the meeting tomorrow.\r\n";

	private static String html(String html) {
		return "Content-Type: text/html\r\n\r\n" + html + "\r\n";
	}

	/**
	 * A multipart body of the type: the first part, then the files (name, then bytes) in base64,
	 * each with its name as Content-ID
	 */
	private static String multipart(String type, String first, Object... files) {
		StringBuilder m = new StringBuilder("Content-Type: multipart/" + type + "; boundary=\"b1\"\r\n\r\n--b1\r\n" + first);
		for (int i = 0; i < files.length; i += 2) {
			m.append("\r\n--b1\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\nContent-ID: <")
					.append(files[i]).append(">\r\nContent-Disposition: attachment; filename=\"").append(files[i]).append("\"\r\n\r\n")
					.append(Base64.getMimeEncoder().encodeToString((byte[]) files[i + 1]));
		}
		return m.append("\r\n--b1--\r\n").toString();
	}

	private static String message(String subject, String body) {
		return message(subject, new Date(), body);
	}

	private static String message(String subject, Date date, String body) {
		return "From: sender@example.org\r\nTo: user@example.com\r\n" + (date == null ? "" : "Date: " + new MailDateFormat().format(date) + "\r\n")
				+ "Subject: " + subject + "\r\nMIME-Version: 1.0\r\n" + body;
	}

	/**
	 * Scores the message through profile 5 as the SMTP proxy has the engine do it
	 */
	private static EmailCheckResult score(String raw) {
		EmailMsgHolder holder = new EmailMsgHolder();
		holder.setRawEmail(raw.getBytes());
		holder.setMessageSource((byte) 1);
		holder.setSenderIP("127.0.0.1");
		holder.setSenderEmail("sender@example.org");
		holder.setRecipients(new ArrayList<String>(Arrays.asList("user@example.com")));
		holder.setHelloCommand("HELO client.example.org");
		holder.setSaveMetrics(true);
		EmailCheckResult result = new EmailCheckResult();
		profile.isSpam(holder, result);
		return result;
	}

	/** The reasons that scoring the message gave, one "score;text" line each */
	private static String reasons(String raw) {
		return score(raw).getReason().toString();
	}

	private static void assertReason(String reasons, String line, boolean present) {
		assertEquals(line + " in:\n" + reasons, present, reasons.indexOf(line + "\r\n") >= 0);
	}

	@Test
	public void eachRuleAddsItsScoreAndReasonAndAPlainMessagePasses() throws Exception {
		EmailCheckResult plain = score(message("Meeting", TEXT));
		assertEquals(RulesProfile.GOOD, plain.getMsgType());
		assertEquals("-20;No external web references found.\r\n", plain.getReason().toString());

		String[][] cases = {
				{ message("Report", multipart("mixed", TEXT, "readme.txt", EICAR.getBytes())),
						"A virus found in an attachment: Eicar-Test-Signature.UNOFFICIAL" },
				{ message("Setup", multipart("mixed", TEXT, "setup.zip", zip("setup.exe", "MZ program"))),
						"A zipped file found containing an executible file." },
				{ message("Offers", html("<a href=\"http://shop.example/x\">One</a> <a href=\"http://shop.example/x\">Two</a> "
						+ "<a href=\"http://shop.example/x\">Three</a> <a href=\"http://shop.example/x\">Four</a> <a href=\"http://shop.example/x\">Five</a>")),
						"Misleading links found referring to <b>http://shop.example/x</b>" },
				{ message("Cheap ph@rmacy", TEXT), "Misspelled words found in subject." },
				{ message("Minutes", multipart("mixed", TEXT, "minutes.docx", zip("[Content_Types].xml", "<Types/>", "word/vbaProject.bin", "vba"))),
						"An MS Office document was found containing a macro" },
				{ message("Hello", "Content-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n\r\n"
						+ Base64.getMimeEncoder().encodeToString("See you at the meeting tomorrow.".getBytes()) + "\r\n"),
						"Plain text or html message is base64 encoded." },
				{ message("Meeting", null, TEXT), "No date specified in the message." },
				{ message("Invoice", TEXT), "flag.sh was applied. Exit Code: 3" } };
		for (String[] c : cases) {
			EmailCheckResult r = score(c[0]);
			assertReason(r.getReason().toString(), "100;" + c[1], true);
			assertTrue(r.getFinalScore() >= plain.getFinalScore() + 100);
			assertNotEquals(RulesProfile.GOOD, r.getMsgType());
		}
		// The external tool's output, a line, is the reason
		assertReason(reasons(message("Lottery", TEXT)), "100;flag.sh was applied. FLAGGED\n", true);
	}

	@Test
	public void attachments() throws Exception {
		// clamd out of reach: the message is still scored, without the virus
		int clamdPort = AppConfig.getInstance().getClamdPort();
		AppConfig.getInstance().setClamdPort(TestServer.freePort());
		String r = reasons(message("Report", multipart("mixed", TEXT, "readme.txt", EICAR.getBytes())));
		AppConfig.getInstance().setClamdPort(clamdPort);
		assertReason(r, "-20;No external web references found.", true);
		assertFalse(r, r.contains("virus"));

		// An archive holding a screen saver; one with an .exe beside another file
		assertReason(reasons(message("Photo", multipart("mixed", TEXT, "photo.zip", zip("photo.scr", "MZ")))),
				"100;A harmfull zipped file is attached.", true);
		assertReason(reasons(message("Setup", multipart("mixed", TEXT, "setup.zip", zip("setup.exe", "MZ", "readme.txt", "Read me")))),
				"100;A zipped file found containing an executible file.", false);

		// The attachment whose MD5 config/virusFP.hdb lists
		assertReason(reasons(message("Worm", multipart("mixed", TEXT, "worm.bin", "fingerprinted worm".getBytes()))),
				"100;Attached file <b>worm.bin) contains a virus: Test.Worm", true);

		// A Word file with a macro inside a zip file; a document without one
		assertReason(reasons(message("Plans", multipart("mixed", TEXT, "plans.zip", zip("plan.doc", "\u00d0\u00cf\u0011\u00e0 Document=ThisDocument")))),
				"100;An MS Office document was found containing a macro", true);
		assertReason(reasons(message("Notes", multipart("mixed", TEXT, "notes.docx", zip("[Content_Types].xml", "<Types/>", "word/document.xml", "<w:document/>")))),
				"100;An MS Office document was found containing a macro", false);

		// A 300 x 300 image that the HTML shows from the message itself
		assertReason(reasons(message("Picture", multipart("related", html("<html><body><img src=\"cid:pic1.png\"></body></html>"), "pic1.png", png(300, 300)))),
				"100;Embedded image found that is referring to an external website.", true);
	}

	@Test
	public void links() throws Exception {
		// The page behind the link scores past the profile's threshold; a private address is not fetched
		String offer = message("Offer", html("<a href=\"http://10.1.2.3/offer.html\">mirror</a>\n<a href=\"http://203.0.113.10/offer.html\">Our offer</a>"));
		String blackListed = "100;Extended Fetch found a black listed URL: <b>203.0.113.10</b>";
		String r = reasons(offer);
		assertReason(r, blackListed, true);
		assertReason(r, "-20;No external web references found.", false);
		assertEquals(1, Collections.frequency(fetched, "http://203.0.113.10/offer.html"));
		assertFalse(fetched.toString().contains("10.1.2.3"));
		// The host is black listed now: no second fetch
		assertReason(reasons(offer), blackListed, true);
		assertEquals(1, Collections.frequency(fetched, "http://203.0.113.10/offer.html"));

		// A remote image of 400 x 400 behind a link, and a web bug
		r = reasons(message("Look", html("<a href=\"http://shop.example/\"><img src=\"http://203.0.113.20/banner.png\"></a>\n"
				+ "<img src=\"http://203.0.113.20/pixel.gif?id=42\">")));
		assertTrue(fetched.contains("http://203.0.113.20/banner.png"));
		assertReason(r, "100;Most of the email message is referring to an image on a remote site.", true);
		assertReason(r, "100;Email contains a web bug <b> src=&quot;http://203.0.113.20/pixel.gif?id=42</b>, allowing the sender to validate recipients address.", true);
		// An image on a private address is not fetched (the text is long enough that only the image's size counts)
		r = reasons(message("Look", html("<a href=\"http://shop.example/\"><img src=\"http://10.1.2.4/banner.png\"></a>\n<p>"
				+ String.join(" ", Collections.nCopies(20, "See you at the meeting tomorrow.")) + "</p>")));
		assertFalse(fetched.toString().contains("10.1.2.4"));
		assertReason(r, "100;Most of the email message is referring to an image on a remote site.", false);

		// Five links to one URL with two texts between them are not misleading
		assertReason(reasons(message("Offers", html("<a href=\"http://shop.example/y\">Home</a>"
				+ String.join(" ", Collections.nCopies(4, "<a href=\"http://shop.example/y\">Click here</a>"))))),
				"100;Misleading links found referring to <b>http://shop.example/y</b>", false);

		// A listed phishing URL, and link text showing another host, in a message naming a victim
		assertReason(reasons(message("Account", html("Dear paypal customer, <a href=\"http://phish.example/login\">log in</a>"))),
				"100;Email is referring to <b>phish.example</b>, which is prohibited by Anti-Phishing rule.", true);
		assertReason(reasons(message("Account", html("Dear paypal customer, <a href=\"http://203.0.113.30/login\">http://www.paypal.com/login</a>"))),
				"100;Email contains an email link, <b>http://203.0.113.30</b>, that is prohibited by the Anti-Phishing rules.", true);
		assertReason(reasons(message("Account", html("Dear customer, <a href=\"http://phish.example/login\">log in</a>"))),
				"100;Email is referring to <b>phish.example</b>, which is prohibited by Anti-Phishing rule.", false);

		// Empty links and character codes
		r = reasons(message("Empty", html("<a href=\"http://a.example/\"></a><a href=\"http://b.example/\"></a>"
				+ "<a href=\"http://c.example/\"> </a><a href=\"http://d.example/\"></a> &#104;&#116;&#116;&#112;&#58;&#47;&#47;")));
		assertReason(r, "100;Too many empty URLs found in the message.", true);
		assertReason(r, "100;Body contains unnecessary character encoding.", true);

		// A linked host that the DNS block list names
		assertReason(reasons(message("Visit", "Content-Type: text/plain\r\n\r\nVisit http://spam.test/ today\r\n")),
				"100;A black-listed domain, <b>spam.test</b>, was found.  [dbl.spamhaus.org]", true);
	}

	@Test
	public void text() throws Exception {
		assertReason(reasons(message("Cheap pharmacy", TEXT)), "100;Misspelled words found in subject.", false);
		assertReason(reasons(message("News", "Content-Type: text/plain\r\n\r\nGet c@sh and m0ney from our ph@rmacy today\r\n")),
				"100;Misspelled words found in body.", true);
		// Microsoft Exchange encodes text in base64
		assertReason(reasons(message("Hello", "X-MimeOLE: Produced By Microsoft Exchange V6.5\r\nContent-Type: text/plain\r\n"
				+ "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString("See you.".getBytes()) + "\r\n")),
				"100;Plain text or html message is base64 encoded.", false);
	}

	@Test
	public void headers() throws Exception {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.MONTH, -4);
		assertReason(reasons(message("Meeting", date.getTime(), TEXT)), "100;Email date is less than 90 days from today's date.", true);
		date.add(Calendar.MONTH, 8);
		assertReason(reasons(message("Meeting", date.getTime(), TEXT)), "100;Email date is greater than 90 days from today's date.", true);
	}
}
