/*
 * Parses an XML string into the inherited document at construction; getValue then finds an
 * element's first text or CDATA child, and isValid reports whether parsing succeeded.
 */
package com.velronia.commons.util.config;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

/**
 * Can be used to read simple XML fragments within a configuration.
 * 
 * 
 */
public class SimpleXMLReader extends ConfigurationAdapter {

	public SimpleXMLReader(String data) {
		// Null or whitespace-only data skips parsing and leaves document null, so isValid returns
		// false and getValue returns "".
		if ((data == null) || (data.trim().length() == 0)) {
			return;
		}
		if (!readConfig(TGlob.strToInputStream(data))) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to read the following XML data. \r\n\r\n" + data);
		}
	}

	public SimpleXMLReader(String data, String charset) {
		if ((data == null) || (data.trim().length() == 0)) {
			return;
		}
		if (!readConfig(TGlob.strToInputStream(data, charset))) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to read the following XML data. \r\n\r\n" + data);
		}
	}

	public String getValue(String nodeName) {
		// This guard is needed because the name lookup reads the root element of document
		// directly.
		if (document == null) {
			return "";
		}
		// The search goes at most 10 levels below the root element and returns "" when no element
		// matches.
		return getEmbeddedNodeValue(nodeName);
	}

	public boolean isValid() {
		if (document != null) {
			return true;
		}
		return false;
	}

}
