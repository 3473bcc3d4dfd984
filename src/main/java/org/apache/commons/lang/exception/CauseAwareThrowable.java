/*
 * Lets a throwable expose its cause and print its stack trace.
 */
package org.apache.commons.lang.exception;

import java.io.PrintWriter;

public interface CauseAwareThrowable {

		Throwable getCause();
		
		void printStackTrace(PrintWriter out);
}
