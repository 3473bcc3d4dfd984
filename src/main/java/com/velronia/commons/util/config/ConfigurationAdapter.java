package com.velronia.commons.util.config;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.fileio.FileIO;
import com.velronia.commons.util.fileio.FileIOFactory;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides basic functionality to read/write XML data
 * 
 */
public class ConfigurationAdapter  {
	/**
	 * Name of the system property that, when set, is passed to DOMWriter as the encoding during
	 * saveDocument.
	 */
	public static final String GLOBAL_XML_ENCODING = "velronia.xml.encoding";

	/**
	 * Null until readConfig succeeds or a subclass assigns it; most helpers assume it is set.
	 */
	protected Document document;

	/**
	 * Empty entry point
	 * 
	 * @param arg
	 */
	public static void main(String[] arg) {
	}

	/**
	 * For testing only. Calls every "setAge" method of the object with "40"
	 * and prints the values returned by all of its getters.
	 * 
	 * @param parent
	 * @param candidate
	 */
	protected static void objectToXml(Document parent, Object candidate) {
		Method[] methods = candidate.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			String methodName = methods[i].getName();
			if (methodName.startsWith("setAge")) {
				try {
					methods[i].getParameterTypes();
					// The argument is a String, so a matching setter that takes another type fails
					// in invoke, and the error is printed.
					Object[] params = { "40" };
					methodName = methodName.substring(3);
					methods[i].invoke(candidate, params);
					System.out.println("New value set for " + methodName);
				} catch (Exception e) {
					System.out.println("Error: " + e.getMessage());
				}
			}
		}

		for (int i = 0; i < methods.length; i++) {
			String methodName = methods[i].getName();
			// "get" also matches getClass. A getter that returns null throws on toString, and that
			// is printed as an error.
			if (methodName.startsWith("get")) {
				try {
					Object[] params = null;
					methodName = methodName.substring(3);
					String value = methods[i].invoke(candidate, params).toString();
					System.out.println(methodName + " = " + value);
				} catch (Exception e) {
					System.out.println("Error: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Constructor
	 */
	protected ConfigurationAdapter() {
	}

	/**
	 * Adds a new CDATA node
	 * 
	 * @param parent
	 *            Parent Element such as &lt;video-file&gt;
	 * @param elementName
	 *            Name of the element such as &lt;fileType&gt;
	 * @param value
	 *            Content of the CDATA node such as &lt;avi&gt;
	 * @param tabs
	 *            Number of indentation tabs i.e. padding. Used for clean output
	 *            format.
	 */
	protected void addCDATAElementWithValue(Element parent, String elementName, String value, int tabs) {
		Element child = document.createElement(elementName);
		// CDATA keeps characters such as '<' and '&' literal in the output.
		child.appendChild(document.createCDATASection(value));
		// Padding is inserted into the parent before the child, so the child's own content stays
		// unpadded and reads back exactly.
		parent.appendChild(extraPadding(tabs));
		parent.appendChild(child);
	}

	/**
	 * Adds a new text node
	 * 
	 * @param parent
	 *            Parent Element such as &lt;video-file&gt;
	 * @param elementName
	 *            Name of the element such as &lt;fileType&gt;
	 * @param value
	 *            Name of the text node such as &lt;avi&gt;
	 * @param tabs
	 *            Number of indentation tabs i.e. padding. Used for clean output
	 *            format.
	 */
	protected void addElementWithValue(Element parent, String elementName, String value, int tabs) {
		Element child = document.createElement(elementName);
		child.appendChild(document.createTextNode(value));
		parent.appendChild(extraPadding(tabs));
		parent.appendChild(child);
	}

	/**
	 * Returns NULL if it cannot backup the original
	 * 
	 * @param originalFileName
	 * @return
	 */
	protected File backupOriginal(String originalFileName) {

		// If there is a current one, back it up
		File tempFile = new File(originalFileName);
		// The "_TempBackup" suffix must match the one restoreLastBackup looks for.
		File backupFile = new File(tempFile.getAbsolutePath() + "_TempBackup");

		// If a backup exists, delete it first
		if (backupFile.exists()) {
			backupFile.delete();
		}
		// renameTo also fails when the original does not exist. That case still returns the
		// (absent) backup file, and null is returned only when an existing file could not be
		// moved.
		if (!tempFile.renameTo(backupFile)) {
			if (new File(originalFileName).exists()) {
				LoggingFW.log(Level.ERROR_INT, this, "Could not backup the original UserConfig file " + tempFile.getAbsolutePath() + ".");
				return null;
			}
		}
		return backupFile;

	}

	/**
	 * Creates a new XML document on the fly
	 * 
	 * @return
	 */
	protected Document createNewDocument() {
		Document answer = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The new document is not stored in the document field; the caller decides where it
			// goes. Returns null when no builder can be configured.
			answer = builder.newDocument(); // Create from whole cloth
		} catch (ParserConfigurationException pce) {
			return null;
		}
		return answer;
	}

	/**
	 * Creates "extra" padding for readability
	 * 
	 * @param tabCount
	 *            Count of tabs, i.e. padding
	 * @return
	 */
	protected Node extraPadding(int tabCount) {
		if (document == null) {
			return null;
		}
		int i;
		StringBuffer textNode = new StringBuffer(512);
		// Each padding node starts a new line. For example, tabCount 2 gives LINE_SEP followed by
		// two tabs.
		textNode.append(TGlob.LINE_SEP);
		for (i = 0; i < tabCount; i++) {
			textNode.append("\t");
		}
		return document.createTextNode(textNode.toString());
	}

	/**
	 * Returns true if it found the attribute, false otherwise.
	 * 
	 * @param candidateNode
	 * @param attrName
	 * @param value
	 * @return
	 */
	public boolean getAttributeValue(Node candidateNode, String attrName, StringBuffer value) {
		if (candidateNode == null) {
			return false;
		}

		// Get the attribute
		Element oneParameter = (Element) candidateNode;
		if (oneParameter.hasAttribute(attrName)) {
			// The value is appended, so callers pass an empty buffer. The buffer is left untouched
			// when the attribute is absent.
			value.append(oneParameter.getAttribute(attrName));
			return true;
		}
		return false;
	}

	/**
	 * Returns the first available value from all children of a node. Usually
	 * useful if the node has Text Node or CDATA node.
	 * 
	 * @param node
	 * @return
	 */
	protected String getEmbeddedNodeValue(Node node) {
		Node child;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			child = children.item(i);
			if ((child.getNodeType() == Node.TEXT_NODE) || (child.getNodeType() == Node.CDATA_SECTION_NODE)) {
				// Whitespace-only text, such as the indentation added by extraPadding, is skipped.
				// Returns "" when no child has real content.
				if ((child.getNodeValue() == null) || (child.getNodeValue().trim().length() == 0)) {
					continue;
				}
				return child.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * Searches node value by the tag name. The rule is to return the first
	 * available child text node or CDATA.
	 * 
	 * @param startingNode
	 * @param nodeName
	 * @return
	 */
	protected String getEmbeddedNodeValue(Node startingNode, String nodeName) {
		Node child;
		Node node;

		node = goDeepAndGetElementNode(startingNode, nodeName, 10);
		if (node == null) {
			return "";
		}

		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			child = children.item(i);
			// Unlike the single-node overload, whitespace-only text is returned as is. The
			// overloads with a default treat it as missing.
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				return child.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * Searches node value by the tag name. The rule is to return the first
	 * available child text node or CDATA. If a node value does not exist, the
	 * default value must be returned.
	 * 
	 * @param startingNode
	 * @param nodeName
	 * @return
	 */
	protected String getEmbeddedNodeValue(Node startingNode, String nodeName, String defaultValue) {
		String answer = getEmbeddedNodeValue(startingNode, nodeName);
		if (answer == null || answer.trim().length() == 0) {
			return defaultValue;
		} else {
			return answer;
		}
	}

	/**
	 * Takes a node and finds the value of one of its children, assumes that the
	 * value of the children is a text node or a CDATA
	 * 
	 * @param nodeName
	 *            For example, "videofilestring"
	 * @return
	 */
	protected String getEmbeddedNodeValue(String nodeName) {
		Node child;
		Node node = goDeepAndGetElementNode(nodeName, 10);
		if (node == null) {
			return "";
		}

		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				return child.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * Takes a node and finds the value of one of its children, assumes that the
	 * value of the children is a text node or a CDATA. If a node does not
	 * exist, the default value is returned.
	 * 
	 * @param nodeName
	 *            For example, "videofilestring"
	 * @return
	 */
	protected String getEmbeddedNodeValue(String nodeName, String defaultValue) {
		String answer = getEmbeddedNodeValue(nodeName);
		if (answer == null || answer.trim().length() == 0) {
			return defaultValue;
		} else {
			return answer;
		}
	}

	/**
	 * Searches node value by the tag name. The rule is to return the first
	 * available child text node or CDATA. If a node value does not exist, the
	 * default value must be returned.
	 * 
	 * @param startingNode
	 * @param nodeName
	 * @return
	 */
	protected int getEmbeddedNodeValueInt(Node startingNode, String nodeName, int defaultValue) {
		try {
			// No trimming is done, so a value such as " 5" and an absent node ("") both yield the
			// default.
			return (Integer.parseInt(getEmbeddedNodeValue(startingNode, nodeName)));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}

	}

	/**
	 * Takes a node and finds the value of one of its children, assumes that the
	 * value of the children is a text node or a CDATA. If a node does not
	 * exist, the default value is returned.
	 * 
	 * @param nodeName
	 *            For example, "videofilestring"
	 * @return
	 */
	protected int getEmbeddedNodeValueInt(String nodeName, int defaultValue) {
		try {
			return (Integer.parseInt(getEmbeddedNodeValue(nodeName)));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * Searches node value by the tag name. The rule is to return the first
	 * available child text node or CDATA. If a node value does not exist, the
	 * default value must be returned.
	 * 
	 * @param startingNode
	 * @param nodeName
	 * @return
	 */
	protected long getEmbeddedNodeValueLong(Node startingNode, String nodeName, int defaultValue) {
		try {
			// As with the int version, untrimmed or absent values fall back to the default.
			return (Long.parseLong(getEmbeddedNodeValue(startingNode, nodeName)));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}

	}

	/**
	 * Takes a node and finds the value of one of its children, assumes that the
	 * value of the children is a text node or a CDATA. If a node does not
	 * exist, the default value is returned.
	 * 
	 * @param nodeName
	 *            For example, "videofilestring"
	 * @return
	 */
	protected long getEmbeddedNodeValueLong(String nodeName, int defaultValue) {
		try {
			return (Long.parseLong(getEmbeddedNodeValue(nodeName)));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * Goes deep within the children of the starting node, until it finds the
	 * first node that has the name with the name specified in "nodeName".
	 * 
	 * @param startingNode
	 * @param nodeName
	 * @param depth
	 * @return
	 */
	protected Node goDeepAndGetElementNode(Node startingNode, String nodeName, int depth) {
		if (startingNode == null) {
			return null;
		}
		if (depth <= 0) {
			return null;
		}
		// The search is depth first: each child element is checked, then its subtree, before the
		// next sibling. The starting node itself is never matched, and depth 1 examines only its
		// direct child elements.
		NodeList children = startingNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node candidate = children.item(i);
			if (candidate.getNodeType() == Node.ELEMENT_NODE) {
				if (candidate.getNodeName().equals(nodeName)) {
					return candidate;
				} else {
					candidate = goDeepAndGetElementNode(candidate, nodeName, depth - 1);
					if (candidate != null) {
						return candidate;
					}
				}
			}
		}
		return null;
	}

	protected Node goDeepAndGetElementNode(String nodeName, int depth) {
		// Starting at the document element means the root element's own name never matches.
		// document must be non-null here.
		return goDeepAndGetElementNode(document.getDocumentElement(), nodeName, depth);
	}

	/**
	 * Converts document to string
	 * 
	 * @return
	 */
	public String printDocument() {
		StringWriter sWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(sWriter);
		DOMWriter domWriter = new DOMWriter(printWriter);
		domWriter.print(document);
		printWriter.close();
		return sWriter.toString();
	}

	/**
	 * Reads an input stream and returns true if successful. The "document" is
	 * populated from the input stream.
	 * 
	 * @param input
	 * @return
	 */
	protected boolean readConfig(InputStream input) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Do not resolve external entities or load external DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// document is assigned only after a complete parse, so on failure it keeps its
			// previous value, which is null for a fresh instance. The stream is not closed here;
			// the caller owns it.
			document = builder.parse(input);
			return true;
		} catch (ParserConfigurationException ex) {
			LoggingFW.log(Level.ERROR_INT, this, "Error reading XML input. " + ex.getMessage());
		} catch (IOException ex) {
			LoggingFW.log(Level.ERROR_INT, this, "Error reading XML input. " + ex.getMessage());
		} catch (SAXException ex) {
			LoggingFW.log(Level.ERROR_INT, this, "Error reading XML input. " + ex.getMessage());
		}
		return false;
	}

	/**
	 * Opens the given config file and reads it through "readConfig". Returns
	 * false if the file is null, cannot be found or cannot be parsed.
	 * 
	 * @param configFile
	 * @return
	 */
	protected boolean readConfigFile(File configFile) {
		FileInputStream fInput;
		boolean answer = false;
		if (configFile == null) {
			LoggingFW.log(Level.WARN_INT, this, "Config file name is null. Cannot continue reading.");
			return answer;
		}
		try {
			fInput = new FileInputStream(configFile);
			// The stream is closed here after readConfig. A close failure is logged but does not
			// change the result.
			answer = readConfig(fInput);
			try {
				fInput.close();
			} catch (IOException e) {
				LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			}
		} catch (FileNotFoundException ex) {
			LoggingFW.log(Level.WARN_INT, this, "Config file " + configFile.getPath() + " not found. Cannot continue reading.");
		}
		return answer;
	}

	protected boolean readConfigFile(String fileName) {
		if (fileName == null) {
			LoggingFW.log(Level.WARN_INT, this, "Config file name is null. Cannot continue reading.");
			return false;
		}
		File configFile = new File(fileName);
		return readConfigFile(configFile);
	}

	/**
	 * If the config file crashes during save somehow, then the backup must be
	 * recreated if possible
	 * 
	 * @param userConfigFileName
	 */
	protected void restoreLastBackup(String userConfigFileName) {
		File backupFile = new File(userConfigFileName + "_TempBackup");
		File userConfigFile = new File(userConfigFileName);

		// If the backup file exists, then the UserConfig.xml must have crashed,
		// restore the backup
		if (backupFile.exists()) {
			LoggingFW.log(Level.DEBUG_INT, this, "Backup file exists for User Config " + userConfigFileName);
			// If the userconfig file exists, delete it first.
			if (userConfigFile.exists()) {
				// The current file is removed first because File.renameTo onto an existing target
				// is not guaranteed to succeed on every platform.
				if (!userConfigFile.delete()) {
					LoggingFW.log(Level.ERROR_INT, this, "Unable to delete the corrupted UserConfig file. Cannot recover from a previous crash");
					return;
				}
			}
			if (backupFile.renameTo(userConfigFile)) {
				LoggingFW.log(Level.INFO_INT, this, "Successfully recovered from a previous UserConfig crash");
			} else {
				LoggingFW.log(Level.ERROR_INT, this, "Unable to rename the backup to corrupted UserConfig file. Cannot recover from a previous crash");
			}
		}
	}

	/**
	 * Saves the document using the name provided
	 * 
	 * Writes directly to the proper file. The previous file is kept as a
	 * backup while writing and restored if an error occurs.
	 * 
	 * @param xmlFileName
	 * 
	 * @return
	 */
	public boolean saveDocument(String xmlFileName) {

		// Before saving the document, backup the last good one
		File lastGoodFile = new File(xmlFileName);
		// The existing file is moved aside under a random "_B" suffix so the new content can be
		// written under the original name; the finally block either deletes it or moves it back.
		File backupFile = new File(xmlFileName + "_B" + TGlob.getARandomInt(1000, 10000));

		if (lastGoodFile.exists()) {
			lastGoodFile.renameTo(backupFile);
		}

		boolean errorOccurred = false;
		try {
			File savedFile = new File(xmlFileName);

			// Check for a system property
			if (System.getProperty(GLOBAL_XML_ENCODING) != null) {
				String customEncoding = System.getProperty(GLOBAL_XML_ENCODING);
				DOMWriter.setWriterEncoding(customEncoding);
			}

			PrintWriter printWriter = new PrintWriter(savedFile, DOMWriter.getWriterEncoding());
			try {

				DOMWriter domWriter = new DOMWriter(printWriter);
				domWriter.print(document);
			} catch (Exception e) {
				LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
				errorOccurred = true;
			}
			printWriter.close();
			if (printWriter.checkError()) {
				errorOccurred = true;
			}
			// Grants read and write to all users, not only the owner.
			setFilePermissions(savedFile);
		} catch (FileNotFoundException fnfe) {
			LoggingFW.log(Level.ERROR_INT, this, fnfe.getMessage(), fnfe);
			errorOccurred = true;
			return false;
		} catch (IOException ioe) {
			LoggingFW.log(Level.ERROR_INT, this, ioe.getMessage(), ioe);
			errorOccurred = true;
			return false;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			errorOccurred = true;
			return false;
		} finally {
			// The finally block also runs on the early returns. On error the partly written file
			// is deleted and the renamed original is moved back; when there was no original, that
			// rename fails and no file remains under the name.
			if (errorOccurred) {
				// If there is a backup, restore it
				lastGoodFile.delete();
				backupFile.renameTo(lastGoodFile);
			} else {
				// Now delete the backup
				backupFile.delete();
			}
		}
		return !errorOccurred;
	}

	/**
	 * Saves the document into a string. Useful when the xml -- generated from
	 * the document -- must be saved somewhere else instead of a file
	 * 
	 * @return The saved content as a String
	 */
	public String saveDocumentToString() {

		try {
			StringWriter fStream = new StringWriter();
			PrintWriter printWriter = new PrintWriter(fStream);
			try {
				DOMWriter domWriter = new DOMWriter(printWriter);
				domWriter.print(document);
			} catch (Exception e) {
				LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			}
			printWriter.close();
			fStream.close();

			return fStream.toString();

		} catch (FileNotFoundException fnfe) {
			LoggingFW.log(Level.ERROR_INT, this, fnfe.getMessage(), fnfe);
			return "";
		} catch (IOException ioe) {
			LoggingFW.log(Level.ERROR_INT, this, ioe.getMessage(), ioe);
			return "";
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			return "";
		}

	}

	/**
	 * Saves the document and, if the owner information of the existing file
	 * could be read, restores it on the saved file.
	 * 
	 * @param xmlFileName
	 * @return
	 */
	public boolean saveDocumentWithBackup(String xmlFileName, boolean preserveOwner) {

		// Read owner info
		File actualFile = new File(xmlFileName);
		FileIO fio = FileIOFactory.createFileIO();
		boolean needToRestoreOwner = false;
		try {
			if (actualFile.exists()) {
				// Owner info is read before saving because saveDocument replaces the file with a
				// newly created one. It is reapplied only when reading succeeded and the save
				// returned true.
				needToRestoreOwner = fio.readOwnerInfo(actualFile);
			}
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to read owner information for " + xmlFileName + ". Error: " + e.getMessage());
		}

		// Save the file
		boolean answer = saveDocument(xmlFileName);

		// Restore owner info
		if (answer && needToRestoreOwner) {
			try {
				fio.saveOwnerInfo(actualFile);
			} catch (IOException e) {
				LoggingFW.log(Level.ERROR_INT, this, "Unable to save owner information for " + xmlFileName + ". Error: " + e.getMessage());
			}
		}
		return answer;
	}

	/**
	 * Saves the document, but makes a backup of the source file, and then
	 * delete the backup, if the file is successfully saved.
	 * 
	 * Important: It is the responsibilty of the caller to handle the case where
	 * in the file exists but can not be backed up in that case, the original
	 * will be overwritten and it will be lost.
	 * 
	 * @param xmlFileName
	 * 
	 * @return true if success, false otherwise
	 */
	public boolean saveDocumentWithBackup(String xmlFileName) {
		// backupOriginal moves the file away, so saveDocument finds nothing to back up itself. On
		// failure the "_TempBackup" file is left in place for restoreLastBackup; on success it is
		// deleted.
		File backupFile = backupOriginal(xmlFileName);
		if (saveDocument(xmlFileName)) {
			if (backupFile != null) {
				backupFile.delete();
			}
			LoggingFW.log(Level.DEBUG_INT, this, "Successfully deleted the backup of " + xmlFileName);
			return true;
		}
		LoggingFW.log(Level.DEBUG_INT, this, "Could not save a UserConfig.");
		return false;
	}

	/**
	 * Takes any attribute (string) and the value.
	 * 
	 * 
	 * @param candidateNode
	 * @param attrName
	 * @param value
	 */
	protected boolean setAttributeValue(Node candidateNode, String attrName, String value) {
		// Non-element nodes are left unchanged and reported with false.
		if (candidateNode instanceof Element) {
			((Element) candidateNode).setAttribute(attrName, value);
			return true;
		}
		return false;
	}

	protected void setFilePermissions(File savedFile) {
		savedFile.setReadable(true, false);
		savedFile.setWritable(true, false);
	}


}
