package com.velronia.ajaxtail.server;

import static org.junit.Assert.*;

import com.google.gwt.user.client.rpc.impl.AbstractSerializationStreamWriter;
import com.velronia.ajaxtail.client.AjaxTailService;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The log tail's GWT RPC service in the web container that ServerStarter starts, called as the
 * browser calls it: a request written with gwt-servlet's stream writer, posted to /ajaxtail/tail.
 */
public class AjaxTailServiceTest {

	/**
	 * A request for a call with String and int parameters, in the form the browser's proxy writes:
	 * the header and string table, then the module base, policy name, interface, method and
	 * parameters (the test's strings hold no '|' or '\').
	 */
	private static String request(String moduleBase, String method, Object... params) {
		StringBuilder payload = new StringBuilder();
		AbstractSerializationStreamWriter w = new AbstractSerializationStreamWriter() {
			protected void append(String token) {
				payload.append(token).append('|');
			}

			public String toString() {
				StringBuilder sb = new StringBuilder();
				sb.append(getVersion()).append('|').append(getFlags()).append('|').append(getStringTable().size()).append('|');
				for (String s : getStringTable()) {
					sb.append(s).append('|');
				}
				return sb.append(payload).toString();
			}

			public void writeLong(long value) {
				throw new UnsupportedOperationException();
			}

			protected String getObjectTypeSignature(Object o) {
				throw new UnsupportedOperationException();
			}

			protected void serialize(Object o, String typeSignature) {
				throw new UnsupportedOperationException();
			}
		};
		w.prepareToWrite();
		w.writeString(moduleBase);
		w.writeString("TestPolicy");
		w.writeString(AjaxTailService.class.getName());
		w.writeString(method);
		w.writeInt(params.length);
		for (Object p : params) {
			w.writeString(p instanceof Integer ? "I" : "java.lang.String");
		}
		for (Object p : params) {
			if (p instanceof Integer) {
				w.writeInt((Integer) p);
			} else {
				w.writeString((String) p);
			}
		}
		return w.toString();
	}

	private static String call(TestServer server, String method, Object... params) throws Exception {
		String moduleBase = "http://127.0.0.1:" + server.port("webServerPort") + "/ajaxtail/";
		HttpURLConnection c = (HttpURLConnection) new URL(moduleBase + "tail").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
		c.setRequestProperty("X-GWT-Permutation", "TestPolicy");
		c.getOutputStream().write(request(moduleBase, method, params).getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void listsTheLogFilesAndReturnsTheTailOfOne() throws Exception {
		TestServer server = new TestServer();
		server.start();
		try {
			Files.write(new File("logs/tailtest.log").toPath(), "alpha\nbeta\ngamma\n".getBytes());

			String list = call(server, "fetchFileList");
			assertTrue(list, list.startsWith("//OK"));
			assertTrue(list, list.contains("\"DefaultFB$tailtest.log\""));
			assertTrue(list, list.contains("\"DefaultFB$xeams.log\""));

			String tail = call(server, "watchFile", "tail1", "DefaultFB$tailtest.log", "", 2, "");
			assertTrue(tail, tail.startsWith("//OK"));
			assertTrue(tail, tail.contains("beta") && tail.contains("gamma") && !tail.contains("alpha"));

			// A key that names a file outside the logs folder is refused
			String outside = call(server, "watchFile", "tail2", "DefaultFB$../config/AppConfig.xml", "", 2, "");
			assertTrue(outside, outside.contains("Requested file is invalid"));
		} finally {
			ServerStarter.shutdown();
		}
	}
}
