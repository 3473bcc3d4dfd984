package com.velronia.xeams.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.TestUpdateSite;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How the update check compares the version list of the update site with the program's builds.
 * The site here is the test's own, serving the list it is given and nothing else.
 */
public class VersionManagerTest {

	private static HttpServer site;
	private static volatile String versionList;

	@BeforeClass
	public static void start() throws Exception {
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		site.createContext("/", exchange -> {
			byte[] body = versionList == null ? new byte[0] : versionList.getBytes("UTF-8");
			boolean found = versionList != null && exchange.getRequestURI().getPath().equals("/files/XeamsVersion.xml");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found) {
					out.write(body);
				}
			}
		});
		site.start();
		TestServer server = new TestServer();
		server.layOut();
		TestUpdateSite.pointSkinAt(site.getAddress().getPort(), new File("."));
		ServerStarter.main(new String[0]);
	}

	@AfterClass
	public static void stop() {
		ServerStarter.shutdown();
		site.stop(0);
	}

	private static String entry(String file, Object build) {
		return "<resource entityType=\"1\" buildNumber=\"" + build + "\" version=\"4.7\" resourceName=\"" + file + "\" destination=\"lib/\"/>";
	}

	private static boolean updateRequired(String... entries) {
		versionList = entries == null ? null : "<XeamsVersionManager>" + String.join("", entries) + "</XeamsVersionManager>";
		return new VersionManager().isUpdateRequired(null);
	}

	@Test
	public void anUpdateIsRequiredOnlyWhenAFileOfThisProgramHasAHigherBuild() {
		int build = VersionManager.CURRENT_BUILD_NUMBER;
		assertTrue(updateRequired(entry("Xeams.jar", build + 1)));
		assertTrue(updateRequired(entry("webfront.zip", build + 1)));
		assertTrue(updateRequired(entry("VelroniaCommon.jar", build + 1)));
		assertFalse(updateRequired(entry("Xeams.jar", build), entry("webfront.zip", build), entry("VelroniaCommon.jar", build)));
		assertFalse(updateRequired(entry("Xeams.jar", build - 1)));
		// the POP3 program's jar is not this program's
		assertFalse(updateRequired(entry("PopXeams.jar", build + 1)));
		// an entry that can't be read counts for nothing, the others of the list still do
		assertFalse(updateRequired(entry("Xeams.jar", "next")));
		assertTrue(updateRequired(entry("Xeams.jar", "next"), entry("webfront.zip", build + 1)));
		// no list to be had
		assertFalse(updateRequired((String[]) null));
	}
}
