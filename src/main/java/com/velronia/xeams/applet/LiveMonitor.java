/*
 * Applet that shows rules-engine results live. It opens a local server socket on port 4948, asks
 * the remote engine over HTTP to push status objects there, and renders each one as counters, a
 * pie chart and a log line. start launches two threads: one binds and accepts connections, handing
 * each to an AppletMonitorHandler on its own thread; the other waits for the volatile monitoring
 * flag before sending the start command, so the listener is bound first. Incoming updates reach
 * updateStatus, which moves all Swing work onto the event dispatch thread. stop clears the flag,
 * closes the socket and sends the stop command.
 */
package com.velronia.xeams.applet;

import com.velronia.xeams.controlpanel.IncomingStatusListener;
import com.velronia.xeams.gui.label.PieChartLabel;
import com.velronia.xeams.gui.label.UnderlinedLabel;
import com.velronia.xeams.rulesengine.EngineMonitor;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.util.SMFrontResourceHandler;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 Live Monitor

 Receives the monitor objects from the server and displays them on the screen.
 Itself acts as a mini - server to which the remote rules engine connects.
 */

public class LiveMonitor extends Applet implements IncomingStatusListener {

	/**
	 * Line separator used in log entries and in multi-line error texts.
	 */
	private static final String LF = "\r\n";

	private boolean useSystemProperties = false;
	private ServerSocket serverSocket;
	/**
	 * Written by start, stop and the accept thread and read by the waiting thread, hence volatile.
	 * It becomes true only after the server socket is bound, until stop or the next start clears
	 * it.
	 */
	private volatile boolean monitoring = false;
	private String serverHost;
	private int serverPort;

	JPanel pnlSouth = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel pnlCenter = new JPanel();
	JScrollPane jScrollPane1 = new JScrollPane();
	BorderLayout borderLayout2 = new BorderLayout();
	JTextArea txtServerLog = new JTextArea();
	BorderLayout borderLayout3 = new BorderLayout();
	JPanel pnlData = new JPanel();
	JPanel pnlGraph = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	UnderlinedLabel jLabel1 = new UnderlinedLabel();
	JLabel lblTotalMessageCount = new JLabel();
	UnderlinedLabel jLabel3 = new UnderlinedLabel();
	JLabel lblTotalSpamCount = new JLabel();
	JLabel lblTotalPossibleSpamCount = new JLabel();
	UnderlinedLabel jLabel6 = new UnderlinedLabel();
	JLabel lblGoodMessages = new JLabel();
	UnderlinedLabel jLabel8 = new UnderlinedLabel();
	BorderLayout borderLayout4 = new BorderLayout();
	PieChartLabel lblPieChart = new PieChartLabel();
	UnderlinedLabel jLabel2 = new UnderlinedLabel();
	JCheckBox chkShowReason = new JCheckBox();


	/**
	 * Formats a millisecond timestamp with the default locale's short date and short time styles;
	 * any formatting failure yields an empty string.
	 */
	private String formatTime(long fSmallTime) {
		try {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date(fSmallTime));
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * With useSystemProperties set, reads the JVM system property; otherwise reads the applet
	 * parameter, falling back to fDefault when the page does not supply it.
	 */
	public String getParameter(String fKey, String fDefault) {
		return useSystemProperties ? System.getProperty(fKey, fDefault) :
			(getParameter(fKey) != null ? getParameter(fKey) : fDefault);
	}

	/**
	 * Each step has its own try so one failure does not skip the rest: a serverPort of "abc"
	 * throws NumberFormatException and leaves serverPort at 0, and the layout is still built.
	 */
	public void init() {
		try {
			serverHost = getParameter("serverHost", "localhost");
		} catch (Exception ex1) { ex1.printStackTrace(); }
		try {
			serverPort = Integer.parseInt(getParameter("serverPort", "7860"));
		} catch (Exception ex1) { ex1.printStackTrace(); }
		try {
			buildLayout();
		} catch (Exception ex1) { ex1.printStackTrace(); }
	}

	private void buildLayout() throws Exception {
		setLayout(borderLayout1);
		pnlSouth.setBorder(BorderFactory.createEtchedBorder());
		pnlSouth.setPreferredSize(new Dimension(10, 140));
		pnlSouth.setLayout(borderLayout3);
		pnlCenter.setLayout(borderLayout2);
		txtServerLog.setFont(new Font("Monospaced", Font.PLAIN, 11));
		pnlGraph.setPreferredSize(new Dimension(140, 10));
		pnlGraph.setLayout(borderLayout4);
		pnlData.setLayout(gridLayout1);
		// GridLayout ignores the column count when rows are set: ten components over seven rows
		// give (10 + 6) / 7 = 2 columns. Each caption therefore sits beside its value and the last
		// two rows stay empty.
		gridLayout1.setColumns(2);
		gridLayout1.setRows(7);
		jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel1.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel1.setText("Total Messages: ");
		lblTotalMessageCount.setText("0");
		jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel3.setText("Total Spam Messages: ");
		lblTotalSpamCount.setText("0");
		lblTotalPossibleSpamCount.setText("0");
		jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel6.setText("Total Good Messages: ");
		lblGoodMessages.setText("0");
		jLabel8.setToolTipText("");
		jLabel8.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel8.setText("Total Possible Spam: ");
		jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel2.setText("Display Reason With Log: ");
		chkShowReason.setText("");
		// The south panel holds the counter grid with the pie chart to its east; the log text area
		// fills the center inside a scroll pane.
		this.add(pnlSouth, BorderLayout.SOUTH);
		pnlSouth.add(pnlData, BorderLayout.CENTER);
		pnlSouth.add(pnlGraph, BorderLayout.EAST);
		pnlGraph.add(lblPieChart, BorderLayout.CENTER);
		this.add(pnlCenter, BorderLayout.CENTER);
		pnlCenter.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(txtServerLog, null);
		pnlData.add(jLabel1, null);
		pnlData.add(lblTotalMessageCount, null);
		pnlData.add(jLabel3, null);
		pnlData.add(lblTotalSpamCount, null);
		pnlData.add(jLabel8, null);
		pnlData.add(lblTotalPossibleSpamCount, null);
		pnlData.add(jLabel6, null);
		pnlData.add(lblGoodMessages, null);
		pnlData.add(jLabel2, null);
		pnlData.add(chkShowReason, null);
	}

	public String getAppletInfo() {
		return SMFrontResourceHandler.getProductName() + " Live Monitor";
	}

	public String[][] getParameterInfo() {
		String[][] pinfo = {
				{"serverHost", "String", "Host name or IP address of " + SMFrontResourceHandler.getProductName() + " Rules Engine"},
				{"serverPort", "int", "TCP/IP port where the Rules Engine is listening on"},
		};
		return pinfo;
	}


	/**
	 * The port sent in the start command is the same 4948 that runServer binds, so the engine is
	 * told where the local listener is.
	 */
	private String sendMonitorCommand(boolean fStart) {
		if (fStart) {
			return requestUrl("/FrontController?operation=startMonitor&port=4948");
		} else {
			return requestUrl("/FrontController?operation=stopMonitor");
		}
	}

	private String requestUrl(String fUrl) {
		InputStream is = null;
		BufferedReader istrData = null;
		// First find the code base
		String hostName = this.getCodeBase().getHost();
		if (hostName == null || hostName.trim().length() == 0) {
			hostName  = serverHost;
		}
		if (hostName == null || hostName.trim().length() == 0) {
			hostName = "localhost";
		}
		// Get the port number of the rules engine
		int webPort = serverPort;

		String  rulesEngineUrl = "http://" + hostName + ":" + webPort + fUrl;
		try {
			URL theURL = new URL(rulesEngineUrl);
			URLConnection conURL = theURL.openConnection();
			is = conURL.getInputStream();
			istrData = new BufferedReader(new InputStreamReader(is));
			// Read all the lines
			StringBuffer lines = new StringBuffer(20);
			while (true) {
				String sLine = istrData.readLine();
				// end of stream
				if (sLine == null) break;
				lines.append(sLine);
			}
			istrData.close();
			is.close();
			return lines.toString();
		} catch (IOException ioe) {
			return "Error: Could not connect to remote " + SMFrontResourceHandler.getProductName() + " server. Make sure " + LF + "that the rules engine is running. Detail message: " + LF + ioe.getMessage();
		} finally {
			try { if (istrData != null) istrData.close(); } catch (IOException e) { }
			try { if (is != null) is.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Swing components may only be touched on the event dispatch thread, so the append runs
	 * directly when already on it and is queued otherwise.
	 */
	private void appendLog(final String fErrorMsg) {
		Runnable task =
			new Runnable() {
			public void run() {
				txtServerLog.append(fErrorMsg);
				txtServerLog.append(LF);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	/**
	 * Clearing the flag first makes the waiting thread in startMonitoring wait for this start's
	 * server rather than a leftover true value.
	 */
	public void start() {
		monitoring = false;
		startMonitoring();
	}

	private void runServer() {
		int mPort = 4948;
		try {
			// The second argument is the backlog of pending connections. If binding fails, the
			// error is logged and monitoring stays false, so the command thread waits its full 100
			// seconds and still sends the start command.
			serverSocket = new ServerSocket(mPort, 20000);
		} catch (IOException ex) {
			appendLog("Unable to start the monitoring server. Make sure Live Monitoring is not" + LF + "running in a different browser window. Live Monitoring can only be viewed on" + LF + "one browser window per machine. " + LF + LF + "Message: " + ex.getMessage());
			return;
		}
		monitoring = true;
		appendLog("Establishing connection with the server. Please wait...");
		// stop clears monitoring and closes serverSocket; accept then throws, the exception is
		// ignored, and the loop condition ends the loop.
		while (monitoring && serverSocket != null) {
			try {
				final Socket client = serverSocket.accept();
				// Each connection gets its own thread, so a slow sender does not hold up accept;
				// the handler reads one object and closes the connection.
				new Thread(new Runnable() {
					public void run() {
						try {
							new AppletMonitorHandler(client, LiveMonitor.this).run();
						} catch (Exception ex2) { ex2.printStackTrace(); }
					}
				}).start();
			} catch (IOException ex1) {}
		}
	}

	private void startMonitoring() {
		// Run the server
		Runnable task =
			new Runnable() {
			public void run() {
				runServer();
			}
		};
		new Thread(task).start();

		// Ask the FrontController to start sending monitor data to this port
		Runnable task2 =
			new Runnable() {
			public void run() {
				// Wait until the local server is listening (up to 100 seconds) before sending
				// the remote command, so that someone is waiting to get the data.
				try {
					// Polls once a second for up to 100 seconds; an interrupt ends the wait early,
					// and the command is sent either way.
					for (int i = 0; i < 100; i++) {
						Thread.sleep(1000);
						if (monitoring) break;
					}
				} catch (InterruptedException ex) { }
				// A reply of OK in any letter case means the engine accepted; any other text,
				// including the error text from requestUrl, is logged as is.
				String answer = sendMonitorCommand(true);
				if (answer == null) {
					appendLog("An unknown error occurred while connecting to remote server");
				} else if (answer.equalsIgnoreCase("OK")) {
					appendLog("Live Monitor started successfully...");
				} else {
					appendLog(answer);
				}
			}
		};
		new Thread(task2).start();
	}

	public void stop() {
		txtServerLog.append("stoping... ");
		try {
			// monitoring is cleared before the socket closes so the accept loop exits instead of
			// retrying; if close throws, the stop command is not sent.
			monitoring = false;
			if (serverSocket != null) serverSocket.close();
			// Send the shutdown command
			sendMonitorCommand(false);
		} catch (IOException ex) { }
	}

	/**
	 * Called from handler threads. The reference is copied into a final local for the Runnable,
	 * and, as in appendLog, the updates run on the event dispatch thread.
	 */
	public void updateStatus(EngineMonitor fMonitor) {
		final EngineMonitor oneMonitor = fMonitor;
		Runnable task =
			new Runnable() {
			public void run() {
				StringBuffer oneLog = new StringBuffer(512);
				lblTotalSpamCount.setText("" + oneMonitor.getTotalSpam());
				// The total is the sum of the three categories: 5 good, 2 possible and 3 spam show
				// 10.
				lblTotalMessageCount.setText("" + (oneMonitor.getTotalGood() + oneMonitor.getTotalPossibleSpam() + oneMonitor.getTotalSpam()));
				lblTotalPossibleSpamCount.setText("" + oneMonitor.getTotalPossibleSpam());
				lblGoodMessages.setText("" + oneMonitor.getTotalGood());
				lblPieChart.setTotalGoodCount(oneMonitor.getTotalGood());
				lblPieChart.setTotalPossibleCount(oneMonitor.getTotalPossibleSpam());
				lblPieChart.setTotalSpamCount(oneMonitor.getTotalSpam());
				lblPieChart.updateUI();
				// With the checkbox ticked, each entry is preceded by a separator line and
				// followed by the reason and score lines.
				if (chkShowReason.isSelected()) {
					oneLog.append("-------------------------------------------------").append(LF);
				}
				oneLog.append(formatTime(System.currentTimeMillis()));
				// status 0 = spam, 1 = normal, anything else = possible spam
				if (oneMonitor.getStatus() == RulesProfile.SPAM) {
					oneLog.append(" [SPAM] Subject: ");
				} else if (oneMonitor.getStatus() == RulesProfile.GOOD) {
					oneLog.append(" [NORMAL] Subject: ");
				} else {
					oneLog.append(" [POSSIBLE SPAM] Subject: ");
				}
				oneLog.append(oneMonitor.getSubject()).append(LF);
				if (chkShowReason.isSelected()) {
					oneLog.append("Reason: ").append(oneMonitor.getSpamReason()).append(LF);
					oneLog.append("Total Score = ").append(oneMonitor.getScore()).append(LF);
				}
				// Once the log passes 100000 characters, its oldest 70000 are dropped: a
				// 100500-character log keeps its last 30500 before the new entry is appended.
				if (txtServerLog.getText().length() > 100000) {
					txtServerLog.setText(txtServerLog.getText().substring(70000, txtServerLog.getText().length()));
				}
				txtServerLog.append(oneLog.toString());
				// Moving the caret to the end scrolls the view to the newest entry.
				txtServerLog.setCaretPosition(txtServerLog.getText().length());
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

}
