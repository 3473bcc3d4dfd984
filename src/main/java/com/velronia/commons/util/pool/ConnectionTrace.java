package com.velronia.commons.util.pool;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Record kept for each handed-out connection, used by the leak checks.
 */
final class ConnectionTrace {
	int type;
	long startTime;
	String stackTrace;
	String parameters;

	/**
	 * Creates a trace of type 2; the given type is not used.
	 */
	ConnectionTrace(ConnectionPool p, int t) {
		this(p, 2, null);
	}

	ConnectionTrace(ConnectionPool p, int t, String parameters) {
		type = t;
		this.parameters = parameters;

		// Only type 1 records the time and the stack. Other types keep startTime 0 and a null
		// stackTrace.
		if (t == 1) {
			// Record when and from where the connection was taken
			startTime = System.currentTimeMillis();

			// Built here so the trace shows the call path that took the connection.
			Throwable th = new Throwable();
			th.fillInStackTrace();
			StringWriter stringWriter = new StringWriter();
			th.printStackTrace(new PrintWriter(stringWriter));
			stackTrace = stringWriter.toString();
		}

	}
}
