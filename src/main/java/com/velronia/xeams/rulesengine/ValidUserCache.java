package com.velronia.xeams.rulesengine;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the recipients that the LDAP server found or did not find, so they are not looked up
 * again. Addresses are compared ignoring case.
 */
public class ValidUserCache {

	private static final ValidUserCache instance = new ValidUserCache();

	private final Set<String> validUsers = ConcurrentHashMap.newKeySet();
	private final Set<String> invalidUsers = ConcurrentHashMap.newKeySet();

	private ValidUserCache() { }

	public static ValidUserCache getInstance() {
		return instance;
	}

	public void addValidUser(String user) {
		invalidUsers.remove(user.toLowerCase());
		validUsers.add(user.toLowerCase());
	}

	public void addInValidUser(String user) {
		validUsers.remove(user.toLowerCase());
		invalidUsers.add(user.toLowerCase());
	}

	public boolean isValidUser(String user) {
		return validUsers.contains(user.toLowerCase());
	}

	public boolean isInValidUser(String user) {
		return invalidUsers.contains(user.toLowerCase());
	}
}
