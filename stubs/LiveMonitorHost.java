/*
 * Stands in for the web page and the browser's Java plug-in that host the Live Monitor applet
 * (com.velronia.xeams.applet.LiveMonitor), which can't run here: gives the applet its code base
 * (the server's web address) and parameters, holds it in a window, starts it, and stops it when
 * the window closes.
 *
 * Run (with the program's jar and libraries on the class path):
 *   java -cp <class path> stubs/LiveMonitorHost.java http://127.0.0.1:5272/
 */
import com.velronia.xeams.applet.LiveMonitor;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class LiveMonitorHost {

	public static void main(String[] args) throws Exception {
		URL codeBase = new URL(args[0]);
		LiveMonitor monitor = new LiveMonitor();
		monitor.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return codeBase;
			}

			public URL getCodeBase() {
				return codeBase;
			}

			/** The page's applet parameters: the server's host and web port */
			public String getParameter(String name) {
				return name.equals("serverHost") ? codeBase.getHost() : name.equals("serverPort") ? "" + codeBase.getPort() : null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		JFrame frame = new JFrame(monitor.getAppletInfo());
		frame.add(monitor);
		frame.setSize(640, 480);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				monitor.stop();
				System.exit(0);
			}
		});
		monitor.init();
		frame.setVisible(true);
		monitor.start();
	}
}
