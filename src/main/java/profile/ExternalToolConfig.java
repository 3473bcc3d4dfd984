package profile;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.xml.XmlConfigAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads config/ExternalTool.xml: the programs that the ExternalTool rule runs for each message.
 * Each &lt;tool&gt; has a &lt;path&gt;, &lt;arg&gt;, &lt;exitCode&gt; and &lt;matchPattern&gt;.
 */
public class ExternalToolConfig extends XmlConfigAdapter {

	private List<ToolEntry> tools = new ArrayList<ToolEntry>();

	public ExternalToolConfig(File configFile) throws VelroniaException {
		if (!readConfigFile(configFile)) {
			throw new VelroniaException("Unable to read " + configFile.getAbsolutePath());
		}
		NodeList nl = document.getDocumentElement().getElementsByTagName("tool");
		for (int i = 0; i < nl.getLength(); i++) {
			ToolEntry tool = new ToolEntry();
			tool.path = getEmbeddedNodeValue(nl.item(i), "path");
			tool.matchPattern = getEmbeddedNodeValue(nl.item(i), "matchPattern", null);
			NodeList children = nl.item(i).getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Node child = children.item(j);
				if (child.getNodeName().equals("arg")) {
					tool.arguments.add(getEmbeddedNodeValue(child));
				} else if (child.getNodeName().equals("exitCode")) {
					try {
						tool.exitCodes.add(Integer.parseInt(getEmbeddedNodeValue(child).trim()));
					} catch (NumberFormatException e) {
						throw new VelroniaException("Invalid exit code in " + configFile.getName() + ": " + getEmbeddedNodeValue(child));
					}
				}
			}
			tools.add(tool);
		}
	}

	public List<ToolEntry> getTools() {
		return tools;
	}

	/**
	 * One program, its arguments, the exit codes and the output pattern that flag a message.
	 */
	public static class ToolEntry {
		private String path;
		private List<String> arguments = new ArrayList<String>();
		private List<Integer> exitCodes = new ArrayList<Integer>();
		private String matchPattern;

		public String getPath() {
			return path;
		}

		public List<String> getArguments() {
			return arguments;
		}

		public List<Integer> getExitCodes() {
			return exitCodes;
		}

		public String getMatchPattern() {
			return matchPattern;
		}
	}
}
