package com.velronia.commons.util.config;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a DOM document as XML text. Nodes are written as they are; no indentation is added, so
 * the padding text nodes already in the document (see ConfigurationAdapter.extraPadding) give the
 * layout.
 */
public class DOMWriter {

	/**
	 * Encoding named in the XML declaration and used by ConfigurationAdapter.saveDocument for the
	 * file.
	 */
	private static String writerEncoding = "UTF-8";

	private PrintWriter out;

	public DOMWriter(PrintWriter out) {
		this.out = out;
	}

	public static String getWriterEncoding() {
		return writerEncoding;
	}

	public static void setWriterEncoding(String encoding) {
		writerEncoding = encoding;
	}

	/**
	 * Writes the XML declaration followed by the nodes of the document, and flushes the writer.
	 */
	public void print(Document document) {
		out.print("<?xml version=\"1.0\" encoding=\"" + writerEncoding + "\"?>");
		out.println();
		NodeList children = document.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// The document type is not written; parsed documents already hold expanded entities.
			if (children.item(i).getNodeType() != Node.DOCUMENT_TYPE_NODE) {
				print(children.item(i));
				out.println();
			}
		}
		out.flush();
	}

	private void print(Node node) {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			out.print('<');
			out.print(node.getNodeName());
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node attr = attrs.item(i);
				out.print(" " + attr.getNodeName() + "=\"" + escape(attr.getNodeValue(), true) + "\"");
			}
			NodeList children = node.getChildNodes();
			if (children.getLength() == 0) {
				out.print("/>");
				break;
			}
			out.print('>');
			for (int i = 0; i < children.getLength(); i++) {
				print(children.item(i));
			}
			out.print("</" + node.getNodeName() + ">");
			break;
		case Node.TEXT_NODE:
			out.print(escape(node.getNodeValue(), false));
			break;
		case Node.CDATA_SECTION_NODE:
			out.print("<![CDATA[" + node.getNodeValue() + "]]>");
			break;
		case Node.COMMENT_NODE:
			out.print("<!--" + node.getNodeValue() + "-->");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			out.print("<?" + node.getNodeName() + " " + node.getNodeValue() + "?>");
			break;
		default:
			break;
		}
	}

	/**
	 * Escapes markup characters. In attribute values, quotes and line breaks/tabs are escaped too,
	 * because a parser would otherwise turn the whitespace into spaces.
	 */
	private static String escape(String value, boolean attribute) {
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(attribute ? "&quot;" : "\""); break;
			case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
			case '\r': sb.append(attribute ? "&#13;" : "\r"); break;
			case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
