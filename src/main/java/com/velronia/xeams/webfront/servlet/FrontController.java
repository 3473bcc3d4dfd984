package com.velronia.xeams.webfront.servlet;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.EmailStatusListener;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web front's entry point: operation=startMonitor (with the port the Live Monitor applet
 * listens on) and operation=stopMonitor, and the cluster's alive check at /IsAlive.jsp.
 */
public class FrontController extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (req.getServletPath().equals("/IsAlive.jsp")) {
			// SlaveFacade looks for the text after the start of the page
			res.setContentType("text/html");
			res.getWriter().print("<html><body>Server is alive</body></html>");
			return;
		}
		res.setContentType("text/plain");
		PrintWriter out = res.getWriter();
		String operation = req.getParameter("operation");
		if ("startMonitor".equals(operation)) {
			String port = req.getParameter("port");
			if (port == null) {
				// The applet shows an answer other than OK in its log
				out.print("Error: the request does not give the port of the Live Monitor.");
				return;
			}
			// Each profile sends its messages to the applet on the requesting host
			LiveMonitorListener listener = new LiveMonitorListener(req.getRemoteAddr(), Integer.parseInt(port));
			for (Enumeration e = REProfileManager.getInstance().getAllProfiles(); e.hasMoreElements();) {
				((RulesProfile) e.nextElement()).addStatusListener(listener);
			}
			LoggingFW.log(Level.INFO_INT, this, "Live Monitor started for " + listener);
			out.print("OK");
		} else if ("stopMonitor".equals(operation)) {
			// A profile drops a disabled listener when it checks the next message
			for (Enumeration e = REProfileManager.getInstance().getAllProfiles(); e.hasMoreElements();) {
				for (Iterator it = ((RulesProfile) e.nextElement()).getStatusListeners(); it.hasNext();) {
					EmailStatusListener listener = (EmailStatusListener) it.next();
					if (listener instanceof LiveMonitorListener && listener.toString().startsWith(req.getRemoteAddr() + ":")) {
						listener.setEnabled(false);
					}
				}
			}
			LoggingFW.log(Level.INFO_INT, this, "Live Monitor stopped for " + req.getRemoteAddr());
			out.print("OK");
		} else {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown operation");
		}
	}
}
