package com.velronia.commons.util.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Layout for performance logging. A performance entry looks like: <br>
 * <br>
 * &lt;date&gt; - [PERFORMANCE] &lt;formatted PerformanceInfo&gt;
 * <p>
 * 
 * The date is coming from the %d pattern. The %d is <u>hardcoded </u> in the
 * layout and cannot be changed.
 */
public class PerformanceLayout extends PatternLayout {
    private static final String LINE_SEP = System.getProperty("line.separator");

    public PerformanceLayout() {
        // The pattern is fixed to "%d", so super.format yields only the date and everything after
        // it is appended below.
        super("%d");
    }

    @Override
    public String format(LoggingEvent event) {
        String result = super.format(event);
        if (event.getMessage() instanceof PerformanceInfo) {
            PerformanceInfo anInfo = (PerformanceInfo) event.getMessage();
            return result + " - [PERFORMANCE] " + anInfo.format() + LINE_SEP;

        } else {
            // Other messages are appended straight after the date with no separator, using the
            // event's rendered message.
            return result + event.getRenderedMessage() + LINE_SEP;

        }
    }
}
