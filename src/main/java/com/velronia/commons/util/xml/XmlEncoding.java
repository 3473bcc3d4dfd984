package com.velronia.commons.util.xml;

import com.velronia.commons.util.config.DOMWriter;

/**
 * Encoding used when XML documents are saved. It is the encoding of DOMWriter; "DEFAULT" sets it
 * back to UTF-8.
 */
public class XmlEncoding {

	public static String getEncoding() {
		return DOMWriter.getWriterEncoding();
	}

	public static void setEncoding(String encoding) {
		DOMWriter.setWriterEncoding("DEFAULT".equals(encoding) ? "UTF-8" : encoding);
	}
}
