package com.velronia.xeams.webfront.servlet;

import com.velronia.ajaxtail.server.AjaxTailServiceImpl;
import com.velronia.ajaxtail.server.TailManager;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;

/**
 * The embedded web container on AppConfig's webServerPort, with its working files under
 * webfront/: the FrontController (which answers /IsAlive.jsp too) and the log tail's GWT service
 * at /ajaxtail/tail.
 */
public class WebServer {

	private static final String LOG = WebServer.class.getName();

	private static Tomcat tomcat = null;

	public static void start(int port) {
		tomcat = new Tomcat();
		tomcat.setBaseDir("webfront");
		tomcat.setPort(port);
		tomcat.getConnector();
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "FrontController", new FrontController());
		context.addServletMappingDecoded("/FrontController", "FrontController");
		context.addServletMappingDecoded("/IsAlive.jsp", "FrontController");
		Tomcat.addServlet(context, "AjaxTail", new AjaxTailServiceImpl());
		context.addServletMappingDecoded("/ajaxtail/tail", "AjaxTail");
		TailManager.getInstance().setTailProvider(new LogTailProvider());
		try {
			tomcat.start();
			// Tomcat starts without the connector when the port can't be bound
			if (tomcat.getConnector().getState() != LifecycleState.STARTED) {
				throw new LifecycleException("The port could not be bound");
			}
			LoggingFW.log(Level.INFO_INT, LOG, "Web server started on port " + port);
		} catch (LifecycleException e) {
			LoggingFW.log(Level.ERROR_INT, LOG, "Unable to start the web server on port " + port + ". " + e.getMessage(), e);
		}
	}

	public static void stop() {
		if (tomcat == null) {
			return;
		}
		try {
			tomcat.stop();
			tomcat.destroy();
		} catch (LifecycleException e) {
			LoggingFW.log(Level.ERROR_INT, LOG, "Unable to stop the web server. " + e.getMessage(), e);
		}
	}
}
