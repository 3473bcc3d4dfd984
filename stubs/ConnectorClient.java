/*
 * Stands in for the mail server's plug-in that calls the connector (ConnectorServerHandler),
 * which can't run here: sends one message and prints the reply.
 *
 * Request: profile id, message id, folder id and the message size, each as 10 digits, then the
 * message. Reply: code (201 good, 202 spam, 301 error), two zero fields and the subject length,
 * each as 10 digits, then the subject, the body length as 10 digits and the body.
 *
 * Run: java stubs/ConnectorClient.java host port profileId message.eml
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ConnectorClient {

	public static void main(String[] args) throws Exception {
		byte[] message = Files.readAllBytes(Paths.get(args[3]));
		try (Socket s = new Socket(args[0], Integer.parseInt(args[1]))) {
			OutputStream out = s.getOutputStream();
			out.write(String.format("%010d%010d%010d%010d", Integer.parseInt(args[2]), 0, 0, message.length).getBytes("UTF-8"));
			out.write(message);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			int code = field(in);
			field(in);
			field(in);
			String subject = new String(bytes(in, field(in)), "UTF-8");
			String body = new String(bytes(in, field(in)), "UTF-8");
			System.out.println("code: " + code);
			System.out.println("subject: " + subject);
			System.out.println("body:\n" + body);
		}
	}

	private static int field(DataInputStream in) throws Exception {
		return Integer.parseInt(new String(bytes(in, 10), "UTF-8"));
	}

	private static byte[] bytes(DataInputStream in, int size) throws Exception {
		byte[] b = new byte[size];
		in.readFully(b);
		return b;
	}
}
