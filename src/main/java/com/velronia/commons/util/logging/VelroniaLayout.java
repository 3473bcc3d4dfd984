package com.velronia.commons.util.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * If $L is passed in, it tries to replace it with the calling method and line
 * number
 * 
 */
public class VelroniaLayout extends PatternLayout {

	// ~ Constructors =============================================

	public VelroniaLayout(String pattern) {
		super(pattern);
	}

	public VelroniaLayout() {
		super();
	}

	public String format(LoggingEvent event) {
		String result = super.format(event);
		String cPattern = getConversionPattern();
		// $L is looked for in the conversion pattern but replaced in the formatted output, and
		// only its first occurrence.
		int lineIndex = cPattern.indexOf("$L");
		if (lineIndex >= 0) {
			int neededIndex = -1;
			// A fresh Throwable captures the current call stack so the caller of LoggingFW can be
			// located.
			Throwable stack = new Throwable();
			stack.fillInStackTrace();
			StackTraceElement[] stElement = stack.getStackTrace();
			// The frame right after LoggingFW is the caller of the logging framework
			for (int i = stElement.length - 1; i >= 0; i--) {
				if (stElement[i].getClassName().equals("com.velronia.commons.util.logging.LoggingFW")) {
					neededIndex = i;
					break;
				}
			}
			// -1 means no LoggingFW frame was found, and the output is returned with $L left as
			// is.
			if (neededIndex > 0) {
				StringBuffer lBuf = new StringBuffer(100);
				lBuf.append(stElement[neededIndex + 1].getMethodName()).append("(Line: ");
				lBuf.append(stElement[neededIndex + 1].getLineNumber()).append(")");
				// replaceFirst treats '$' in the replacement as a group reference, so text such as
				// "access$000(Line: 12)" is skipped and $L stays unreplaced.
				if (lBuf.toString().indexOf("$") == -1) {
					result = result.replaceFirst("\\$L", lBuf.toString());
					return result;
				}
			}
		}
		return result;
	}
}
