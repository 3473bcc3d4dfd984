/*
 * Loads and saves mailing-list settings as an XML file under the application config directory.
 * Reading restores the last backup, parses each element child of mailingLists into a fresh
 * MailingList through parseList, and hands it to the manager. Saving rebuilds the inherited
 * document from scratch, writes each of the manager's lists through writeList with padding nodes
 * between elements, and saves with a backup. writeList uses the shared document field, so it must
 * run only after the save method has created that document.
 */
package com.velronia.xeams.mailinglist;

import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.xml.XmlConfigAdapter;
import com.velronia.xeams.util.AppConfig;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MailingListAdapter extends XmlConfigAdapter {

	/**
	 * Built once when the class loads. No separator is inserted, so the path relies on
	 * getConfigPath() ending in one.
	 */
	private static final String configFilePath = new StringBuilder().append(AppConfig.getConfigPath())
			.append("MailingListConfig.xml").toString();

	/**
	 * Reads a single &lt;mailingList&gt; node, including its &lt;emails&gt;
	 * subscribers, into the supplied <code>mailingList</code>.
	 */
	private void parseList(MailingList mailingList, Node node) {

		Node n;
		String emailAddress;

		mailingList.setName(getEmbeddedNodeValue(node, "name"));
		mailingList.setAcceptableIPList(getEmbeddedNodeValue(node, "acceptableIPList"));
		// Only the exact text "true" turns anonymous posting on. The next two flags stay on for
		// any text other than exactly "false", so "False" or "no" leaves them enabled.
		mailingList.setAcceptAnonymously(getEmbeddedNodeValue(node, "acceptAnonymously").equals("true"));
		mailingList.setAllowAutoSubscription(!getEmbeddedNodeValue(node, "allowAutoSubscription").equals("false"));
		mailingList.setListAddress(getEmbeddedNodeValue(node, "listAddress"));
		mailingList.setModifyReplyToAddress(!getEmbeddedNodeValue(node, "modifyReplyTo").equals("false"));
		// The default argument is evaluated before the call, so a sequence number is taken even
		// when the node already has a listId.
		mailingList.setListId(getEmbeddedNodeValueInt(node, "listId",
				SequenceGenerator.getInstance().nextNumber("XeamsMailingList")));

		// Without an emails element the list keeps no subscribers. The list address is set above
		// first, so addSubscriber can reject the list's own address.
		if ((n = goDeepAndGetElementNode(node, "emails", 2)) != null) {

			NodeList nl = n.getChildNodes();
			Node nd;
			for (int i = 0; i < nl.getLength(); i++) {

				nd = nl.item(i);
				// Only element children are read, which skips the whitespace padding between email
				// tags.
				if (nd.getNodeType() == Node.ELEMENT_NODE) {
					emailAddress = getEmbeddedNodeValue(nd);
					// The boolean result is ignored. Invalid, duplicate or self addresses are
					// silently dropped, and kept ones are lower-cased.
					mailingList.addSubscriber(emailAddress);
				}
			}
		}
	}

	public boolean readUserManagerConfig(MailingListManager mailingListManager) {

		File file = new File(configFilePath);

		LoggingFW.log(Level.DEBUG_INT, this, "About to read UserConfig.xml file");
		// Backup restoration is attempted before the existence check, so the check sees whatever
		// file that call leaves on disk.
		restoreLastBackup(configFilePath);

		// A missing file returns false without logging an error.
		if (!file.exists())
			return false;

		if (!readConfigFile(configFilePath)) {

			LoggingFW.log(Level.ERROR_INT, this, "Unable to read MailingList config file.");
			return false;
		}

		Node n;
		// A file with no mailingLists element counts as a successful read that adds no lists.
		if ((n = goDeepAndGetElementNode("mailingLists", 2)) == null)
			return true;

		// Loop through all the <mailingList></mailingList> nodes in the document
		NodeList nl = n.getChildNodes();
		Node nd;
		for (int i = 0; i < nl.getLength(); i++) {

			nd = nl.item(i);
			if (nd.getNodeType() == Node.ELEMENT_NODE) {

				MailingList mailingList = new MailingList();
				parseList(mailingList, nd);
				mailingListManager.addList(mailingList);
			}
		}

		return true;
	}

	/**
	 * Saves the mailing list configuration to disk
	 * 
	 * @param mailingListManager The configuration to be saved
	 * @return true if the config was successfully saved otherwise <code>false</code>
	 */
	public boolean saveMailManagerConfig(MailingListManager mailingListManager) {

		Element tmpElement;
		Node mailingListsNode;
		Node rootNode;
		List mailingList;
		MailingList aMailingList;

		LoggingFW.log(Level.DEBUG_INT, this,
				new StringBuilder().append("About to a save the Mailing List Manager Config. File name is ")
						.append(configFilePath).toString());

		// Create the root document's root node itself and
		// all the rest start to hang around it.
		document = createNewDocument();

		// The whole document is rebuilt, so lists no longer in the manager disappear from the
		// saved file.
		rootNode = document.createElement("MailingListConfiguration");
		document.appendChild(rootNode);
		mailingListsNode = document.createElement("mailingLists");

		// Now go through the mailing lists and create a separate
		// node for each list
		mailingList = mailingListManager.getMailingLists();

		// For each mailing list, get its parameters and save them
		// in the config file
		for (int i = 0; i < mailingList.size(); i++) {

			tmpElement = document.createElement("mailingList");
			aMailingList = (MailingList) mailingList.get(i);

			writeList(aMailingList, tmpElement);

			mailingListsNode.appendChild(extraPadding(2));
			mailingListsNode.appendChild(tmpElement);
			// The last list is followed by padding 1 instead of 2. This matches the padding 1
			// placed before mailingLists, so its closing tag lines up with its opening tag.
			mailingListsNode.appendChild(extraPadding(i == mailingList.size() - 1 ? 1 : 2));
		}

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(mailingListsNode);
		rootNode.appendChild(extraPadding(0));

		// Save the config file
		if (saveDocumentWithBackup(configFilePath))
			return true;

		// Reached only when saveDocumentWithBackup returns false.
		LoggingFW.log(Level.ERROR_INT, this,
				"Could not save a UserConfig. Next time it will use the crash recovery system to restore the "
						+ "UserConfig data.");
		return false;
	}

	private boolean writeList(MailingList mailingList, Node mailingListNode) {

		// <name>...</name>
		Element nameNode;
		nameNode = document.createElement("name");
		nameNode.appendChild(document.createTextNode(mailingList.getName()));
		mailingListNode.appendChild(extraPadding(3));
		mailingListNode.appendChild(nameNode);

		// <acceptAnonymously>false</acceptAnonymously>
		Element acceptAnonymouslyNode;
		acceptAnonymouslyNode = document.createElement("acceptAnonymously");
		// Booleans are written as "true" or "false", the exact strings parseList compares against.
		acceptAnonymouslyNode.appendChild(document.createTextNode(new StringBuilder().append("")
				.append(mailingList.isAcceptAnonymously()).toString()));
		mailingListNode.appendChild(extraPadding(3));
		mailingListNode.appendChild(acceptAnonymouslyNode);

		// <acceptableIPList>...</acceptableIPList>
		Element acceptableIPListNode;
		acceptableIPListNode = document.createElement("acceptableIPList");
		acceptableIPListNode.appendChild(document.createTextNode(mailingList.getAcceptableIPList()));
		mailingListNode.appendChild(extraPadding(3));
		mailingListNode.appendChild(acceptableIPListNode);

		// <listAddress>...</listAddress>
		Element listAddressNode;
		listAddressNode = document.createElement("listAddress");
		listAddressNode.appendChild(document.createTextNode(mailingList.getListAddress()));
		mailingListNode.appendChild(extraPadding(3));
		mailingListNode.appendChild(listAddressNode);

		// <modifyReplyTo>true</modifyReplyTo>
		Element modifyReplyToNode;
		modifyReplyToNode = document.createElement("modifyReplyTo");
		modifyReplyToNode.appendChild(document.createTextNode(new StringBuilder().append("")
				.append(mailingList.isModifyReplyToAddress()).toString()));
		mailingListNode.appendChild(extraPadding(3));
		mailingListNode.appendChild(modifyReplyToNode);

		// <listId>12345</listId>
		Element listIdNode;
		listIdNode = document.createElement("listId");
		// Written as decimal text so getEmbeddedNodeValueInt reads it back on the next load.
		listIdNode.appendChild(document.createTextNode(new StringBuilder().append(mailingList.getListId()).toString()));
		mailingListNode.appendChild(extraPadding(3));
		mailingListNode.appendChild(listIdNode);

		// <allowAutoSubscription>false</allowAutoSubscription>
		Element allowAutoSubscriptionNode;
		allowAutoSubscriptionNode = document.createElement("allowAutoSubscription");
		allowAutoSubscriptionNode.appendChild(document.createTextNode(new StringBuilder().append("")
				.append(mailingList.isAllowAutoSubscription()).toString()));
		mailingListNode.appendChild(extraPadding(3));
		mailingListNode.appendChild(allowAutoSubscriptionNode);

		// <emails>
		// <email>...</email>
		// </emails>
		int count;
		Element emailNode;
		Node emailsNode = document.createElement("emails");
		List emails = mailingList.getEmails();
		for (count = 0; count < emails.size(); count++) {

			// Null and blank entries are skipped. Each entry is cast to String, so a non-String
			// element supplied through setEmails would throw ClassCastException.
			if (emails.get(count) != null && ((String) emails.get(count)).trim().length() != 0) {

				emailNode = document.createElement("email");
				emailNode.appendChild(document.createTextNode((String) emails.get(count)));
				emailsNode.appendChild(extraPadding(4));
				emailsNode.appendChild(emailNode);
			}
		}
		// Closing padding goes before the end of emails. It is added even when no email was
		// written.
		emailsNode.appendChild(extraPadding(3));

		mailingListNode.appendChild(extraPadding(3));
		mailingListNode.appendChild(emailsNode);

		// Always returns true, and saveMailManagerConfig ignores the value anyway.
		return true;
	}
}
