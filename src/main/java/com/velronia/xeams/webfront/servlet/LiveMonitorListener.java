package com.velronia.xeams.webfront.servlet;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.EmailStatusListener;
import com.velronia.xeams.rulesengine.EngineMonitor;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends each processed message's EngineMonitor to a Live Monitor applet: one connection per
 * object, as the applet's AppletMonitorHandler reads one object a connection.
 */
public class LiveMonitorListener implements EmailStatusListener {

	private String host;
	private int port;
	private boolean enabled = true;
	private int failureCount = 0;

	public LiveMonitorListener(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getFailureCount() {
		return failureCount;
	}

	public void processEmail(EngineMonitor engineMonitor) {
		Socket socket = new Socket();
		try {
			// Sent on the thread that checks the message, so a host that does not answer may hold it 5 seconds
			socket.connect(new InetSocketAddress(host, port), 5000);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(engineMonitor);
			out.flush();
		} catch (IOException e) {
			failureCount++;
			LoggingFW.log(Level.WARN_INT, this, "Unable to send the monitor data to " + this + ". " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The profiles keep their listeners under this name, so a monitor that starts again on the
	 * same host and port replaces its listener.
	 */
	public String toString() {
		return host + ":" + port;
	}
}
