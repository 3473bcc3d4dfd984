/*
 * Stands in for the vendor's web site, which can't be had here. It serves over HTTP on 127.0.0.1
 * what the program fetches there, each in its plainest form as the code parses it:
 *   /files/XeamsVersion.xml    the version list (VersionManager): Xeams.jar at the build given
 *   /files/Xeams.jar (any jar) an empty jar, the update that EngineStarter puts into lib/
 *   /files/Profile_99.xml      the rules profile update (ProfileUpdater, ProfileMerger): one
 *                              subject rule
 *   /files/LatestFeatureList.html  the feature list of the update mail
 *   /app/News.do               the news (NewsReader): one item
 *   /app?...st=checksupport    the support check (Supporter): no support purchased
 *   /ActivateProgram.do        registration (Registrar): always refused
 * Anything else, the serial number service among it, is not found.
 *
 * The program finds it through config/skin.dat: updateURL=http://127.0.0.1:PORT/files/ and
 * resourceURL=http://127.0.0.1:PORT/. The news reader asks the fixed host news.example: start the
 * server with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT and this stand-in answers that too.
 *
 * Run: java stubs/UpdateSite.java [port [build]]   (defaults 8088 and 5777, one build above the
 * program's 5776; give 5776 and the versions match)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class UpdateSite {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		String build = args.length > 1 ? args[1] : "5777";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getQuery();
			if (path.equals("/files/XeamsVersion.xml")) {
				reply(exchange, 200, "<XeamsVersionManager>\n\t<resource entityType=\"1\" buildNumber=\"" + build
						+ "\" version=\"4.7\" resourceName=\"Xeams.jar\" destination=\"lib/\"/>\n</XeamsVersionManager>\n");
			} else if (path.startsWith("/files/") && path.endsWith(".jar")) {
				ByteArrayOutputStream jar = new ByteArrayOutputStream();
				Manifest manifest = new Manifest();
				manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
				new JarOutputStream(jar, manifest).close();
				reply(exchange, 200, jar.toByteArray());
			} else if (path.equals("/files/Profile_99.xml")) {
				reply(exchange, 200, "<RulesProfile>\n\t<profileId>99</profileId>\n\t<contentWeight>100</contentWeight>\n\t<domainWeight>40</domainWeight>\n"
						+ "\t<ipWeight>100</ipWeight>\n\t<possibleThreshold>60</possibleThreshold>\n\t<scoreThreshold>100</scoreThreshold>\n"
						+ "\t<subjectFilters>\n\t\t<subjectFilter><operator>1</operator><searchFor>lottery</searchFor><weight>40</weight></subjectFilter>\n"
						+ "\t</subjectFilters>\n</RulesProfile>\n");
			} else if (path.equals("/files/LatestFeatureList.html")) {
				reply(exchange, 200, "<ul><li>Build " + build + " of the stand-in</li></ul>\n");
			} else if (path.equals("/app/News.do")) {
				reply(exchange, 200, "<news>\n\t<status>ok</status>\n\t<dataRecords>\n\t\t<news newsId=\"1\">News+from+the+stand-in</news>\n\t</dataRecords>\n</news>\n");
			} else if (path.equals("/app") && query != null && query.contains("st=checksupport")) {
				reply(exchange, 200, "<support>\n\t<supportPurchased>false</supportPurchased>\n</support>\n");
			} else if (path.endsWith("/ActivateProgram.do")) {
				reply(exchange, 200, "Status=Error\nReason=Registration is not available at this stand-in\n");
			} else {
				reply(exchange, 404, "Not found\n");
			}
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getResponseCode());
		});
		server.start();
		System.out.println("Update site stand-in on 127.0.0.1:" + port + ", version list at build " + build);
	}

	private static void reply(HttpExchange exchange, int code, String text) throws IOException {
		reply(exchange, code, text.getBytes("UTF-8"));
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
