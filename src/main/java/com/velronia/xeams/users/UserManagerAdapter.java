package com.velronia.xeams.users;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.xml.XmlConfigAdapter;
import com.velronia.xeams.util.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and saves UserConfig.xml for the UserManager. Layout:
 * 
 * <pre>
 * &lt;UserConfiguration&gt;
 *   &lt;users&gt;
 *     &lt;user&gt;
 *       &lt;email&gt;, &lt;password&gt;, &lt;active&gt;, &lt;serverHostName&gt;, &lt;lastNotificationDate&gt;, &lt;notify&gt;,
 *       &lt;profileId&gt;, &lt;reportTimes&gt;, &lt;allowUserToAssociate&gt;, &lt;restrictIncomingToFriendsOnly&gt;,
 *       &lt;addOutboundRecipientsToWhiteList&gt;,
 *       &lt;associatedEmails&gt;, &lt;buddyList&gt;, &lt;enemyList&gt; each holding &lt;address&gt; elements,
 *       &lt;userFilters&gt; holding &lt;userFilter&gt; elements with &lt;filterName&gt;, &lt;matchType&gt;,
 *         &lt;rules&gt; of &lt;rule&gt; (&lt;fieldName&gt;, &lt;operator&gt;, &lt;searchStr&gt;, &lt;enabled&gt;) and
 *         &lt;actions&gt; of &lt;action&gt; (&lt;actionName&gt;, &lt;actionOpp&gt;, &lt;actionValue&gt;)
 * </pre>
 * 
 * Element names are unique within a user, because values are looked up by name at any depth.
 */
public class UserManagerAdapter extends XmlConfigAdapter {

	private static final String configFilePath = AppConfig.getConfigPath() + "UserConfig.xml";

	/**
	 * Adds every user in the file to the manager. Must not reach UserManager.getInstance(), since the
	 * manager is still being built.
	 * 
	 * @return false if there is no file
	 */
	public boolean readUserManagerConfig(UserManager userManager) {

		File file = new File(configFilePath);

		LoggingFW.log(Level.DEBUG_INT, this, "About to read UserConfig.xml file");
		restoreLastBackup(configFilePath);

		if (!file.exists())
			return false;

		if (!readConfigFile(configFilePath)) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to read UserConfig file.");
			return false;
		}

		Node n;
		if ((n = goDeepAndGetElementNode("users", 2)) == null)
			return true;

		NodeList nl = n.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node nd = nl.item(i);
			if (nd.getNodeType() == Node.ELEMENT_NODE) {
				User user = parseUser(nd);
				userManager.addUser(user.getEmail(), user);
			}
		}
		return true;
	}

	private User parseUser(Node node) {
		User user = new User();
		user.setEmail(getEmbeddedNodeValue(node, "email"));
		user.setPassword(getEmbeddedNodeValue(node, "password"));
		// Users and notifications stay on unless the file says exactly "false".
		user.setActive(!getEmbeddedNodeValue(node, "active").equals("false"));
		user.setServerHostName(getEmbeddedNodeValue(node, "serverHostName", null));
		user.setLastNotificationDate(getEmbeddedNodeValueLong(node, "lastNotificationDate", 0));
		user.setNotify(!getEmbeddedNodeValue(node, "notify").equals("false"));
		user.setProfileId(getEmbeddedNodeValueInt(node, "profileId", 0));
		user.setReportTimesFromString(getEmbeddedNodeValue(node, "reportTimes"));
		user.setAllowUserToAssociate(getEmbeddedNodeValue(node, "allowUserToAssociate").equals("true"));
		user.setRestrictIncomingToFriendsOnly(getEmbeddedNodeValue(node, "restrictIncomingToFriendsOnly").equals("true"));
		user.setAddOutboundRecipientsToWhiteList(getEmbeddedNodeValue(node, "addOutboundRecipientsToWhiteList").equals("true"));

		List values = readValues(node, "associatedEmails");
		for (int i = 0; i < values.size(); i++) {
			user.addAssociatedEmail((String) values.get(i));
		}
		values = readValues(node, "buddyList");
		for (int i = 0; i < values.size(); i++) {
			user.addEmailToBuddyList((String) values.get(i));
		}
		values = readValues(node, "enemyList");
		for (int i = 0; i < values.size(); i++) {
			user.addEmailToEnemyList((String) values.get(i));
		}

		List filters = childElements(goDeepAndGetElementNode(node, "userFilters", 1));
		for (int i = 0; i < filters.size(); i++) {
			Node filterNode = (Node) filters.get(i);
			UserFilter filter = new UserFilter();
			filter.setFilterName(getEmbeddedNodeValue(filterNode, "filterName"));
			filter.setMatchType(getEmbeddedNodeValueInt(filterNode, "matchType", UserFilter.MT_MATCH_ANY));

			List rules = childElements(goDeepAndGetElementNode(filterNode, "rules", 1));
			for (int k = 0; k < rules.size(); k++) {
				Node ruleNode = (Node) rules.get(k);
				UserFilterRule rule = new UserFilterRule();
				rule.setFieldName(getEmbeddedNodeValueInt(ruleNode, "fieldName", 0));
				rule.setOperator(getEmbeddedNodeValue(ruleNode, "operator", null));
				rule.setSearchStr(getEmbeddedNodeValue(ruleNode, "searchStr", null));
				rule.setEnabled(!getEmbeddedNodeValue(ruleNode, "enabled").equals("false"));
				filter.addUserRule(rule);
			}

			List actions = childElements(goDeepAndGetElementNode(filterNode, "actions", 1));
			for (int k = 0; k < actions.size(); k++) {
				Node actionNode = (Node) actions.get(k);
				UserFilterAction action = new UserFilterAction();
				action.setActionName(getEmbeddedNodeValue(actionNode, "actionName", null));
				action.setActionOpp(getEmbeddedNodeValue(actionNode, "actionOpp", null));
				action.setActionValue(getEmbeddedNodeValue(actionNode, "actionValue", null));
				filter.addUserAction(action);
			}
			user.addUserFilter(filter);
		}
		return user;
	}

	/**
	 * Text of the elements inside the list element listName of a user. Empty if the list is absent.
	 */
	private List readValues(Node userNode, String listName) {
		List nodes = childElements(goDeepAndGetElementNode(userNode, listName, 1));
		List values = new ArrayList(nodes.size());
		for (int i = 0; i < nodes.size(); i++) {
			String value = getEmbeddedNodeValue((Node) nodes.get(i));
			if (value.trim().length() > 0) {
				values.add(value);
			}
		}
		return values;
	}

	private List childElements(Node parent) {
		List elements = new ArrayList();
		if (parent == null)
			return elements;
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				elements.add(nl.item(i));
			}
		}
		return elements;
	}

	/**
	 * Writes all users of the manager to UserConfig.xml, keeping a backup until the file is saved.
	 * 
	 * @return true if the file was saved
	 */
	public boolean saveUserManagerConfig(UserManager userManager) {

		LoggingFW.log(Level.DEBUG_INT, this, "About to save the User Manager Config. File name is " + configFilePath);

		document = createNewDocument();
		Node rootNode = document.createElement("UserConfiguration");
		document.appendChild(rootNode);
		Node usersNode = document.createElement("users");

		List users = userManager.getAllUsers();
		for (int i = 0; i < users.size(); i++) {
			Element userNode = document.createElement("user");
			writeUser((User) users.get(i), userNode);
			usersNode.appendChild(extraPadding(2));
			usersNode.appendChild(userNode);
			usersNode.appendChild(extraPadding(i == users.size() - 1 ? 1 : 2));
		}

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(usersNode);
		rootNode.appendChild(extraPadding(0));

		if (saveDocumentWithBackup(configFilePath))
			return true;

		LoggingFW.log(Level.ERROR_INT, this,
				"Could not save a UserConfig. Next time it will use the crash recovery system to restore the UserConfig data.");
		return false;
	}

	private void writeUser(User user, Element userNode) {
		addElementWithValue(userNode, "email", user.getEmail(), 3);
		addCDATAElementWithValue(userNode, "password", text(user.getPassword()), 3);
		addElementWithValue(userNode, "active", "" + user.isActive(), 3);
		// The field, not the getter, which would store the local IP in place of an unset host name.
		if (user.serverHostName != null) {
			addElementWithValue(userNode, "serverHostName", user.serverHostName, 3);
		}
		addElementWithValue(userNode, "lastNotificationDate", "" + user.getLastNotificationDate(), 3);
		addElementWithValue(userNode, "notify", "" + user.isNotify(), 3);
		addElementWithValue(userNode, "profileId", "" + user.getProfileId(), 3);
		addElementWithValue(userNode, "reportTimes", user.getReportTimesAsString(), 3);
		addElementWithValue(userNode, "allowUserToAssociate", "" + user.isAllowUserToAssociate(), 3);
		addElementWithValue(userNode, "restrictIncomingToFriendsOnly", "" + user.isRestrictIncomingToFriendsOnly(), 3);
		addElementWithValue(userNode, "addOutboundRecipientsToWhiteList", "" + user.isAddOutboundRecipientsToWhiteList(), 3);
		writeValues(userNode, "associatedEmails", user.getAssociatedEmails());
		writeValues(userNode, "buddyList", user.getBuddyList());
		writeValues(userNode, "enemyList", user.getEnemyList());

		Element filtersNode = document.createElement("userFilters");
		List filters = user.getUserFilters();
		for (int i = 0; i < filters.size(); i++) {
			UserFilter filter = (UserFilter) filters.get(i);
			Element filterNode = document.createElement("userFilter");
			addCDATAElementWithValue(filterNode, "filterName", text(filter.getFilterName()), 5);
			addElementWithValue(filterNode, "matchType", "" + filter.getMatchType(), 5);

			Element rulesNode = document.createElement("rules");
			for (int k = 0; k < filter.getRules().size(); k++) {
				UserFilterRule rule = (UserFilterRule) filter.getRules().get(k);
				Element ruleNode = document.createElement("rule");
				addElementWithValue(ruleNode, "fieldName", "" + rule.getFieldName(), 7);
				addElementWithValue(ruleNode, "operator", text(rule.getOperator()), 7);
				addCDATAElementWithValue(ruleNode, "searchStr", text(rule.getSearchStr()), 7);
				addElementWithValue(ruleNode, "enabled", "" + rule.isEnabled(), 7);
				ruleNode.appendChild(extraPadding(6));
				rulesNode.appendChild(extraPadding(6));
				rulesNode.appendChild(ruleNode);
			}
			rulesNode.appendChild(extraPadding(5));
			filterNode.appendChild(extraPadding(5));
			filterNode.appendChild(rulesNode);

			Element actionsNode = document.createElement("actions");
			for (int k = 0; k < filter.getActions().size(); k++) {
				UserFilterAction action = (UserFilterAction) filter.getActions().get(k);
				Element actionNode = document.createElement("action");
				addElementWithValue(actionNode, "actionName", text(action.getActionName()), 7);
				addCDATAElementWithValue(actionNode, "actionOpp", text(action.getActionOpp()), 7);
				addCDATAElementWithValue(actionNode, "actionValue", text(action.getActionValue()), 7);
				actionNode.appendChild(extraPadding(6));
				actionsNode.appendChild(extraPadding(6));
				actionsNode.appendChild(actionNode);
			}
			actionsNode.appendChild(extraPadding(5));
			filterNode.appendChild(extraPadding(5));
			filterNode.appendChild(actionsNode);

			filterNode.appendChild(extraPadding(4));
			filtersNode.appendChild(extraPadding(4));
			filtersNode.appendChild(filterNode);
		}
		filtersNode.appendChild(extraPadding(3));
		userNode.appendChild(extraPadding(3));
		userNode.appendChild(filtersNode);
		userNode.appendChild(extraPadding(2));
	}

	/**
	 * Writes the values as &lt;address&gt; elements of a list element. The arrays from User may hold
	 * nulls, which are left out.
	 */
	private void writeValues(Element userNode, String listName, String[] values) {
		Element listNode = document.createElement(listName);
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				addElementWithValue(listNode, "address", values[i], 4);
			}
		}
		listNode.appendChild(extraPadding(3));
		userNode.appendChild(extraPadding(3));
		userNode.appendChild(listNode);
	}

	/**
	 * Unset fields are written empty; the DOM writer cannot print a null text. Reading maps the empty
	 * filter fields back to null.
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}
}
