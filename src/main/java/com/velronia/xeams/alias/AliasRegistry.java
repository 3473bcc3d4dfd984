package com.velronia.xeams.alias;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.util.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Email aliases, read once from aliases.dat in the config folder. Each line reads
 * alias=address1,address2; an address "Self" also keeps delivering to the alias itself. Lines
 * starting with # are comments. Aliases match case-insensitively.
 */
public class AliasRegistry {

	private static AliasRegistry instance = null;
	private HashMap aliases = new HashMap(31);

	private AliasRegistry() {
		List lines = new ArrayList();
		TGlob.fillSetWithFileEntries(lines, new File(AppConfig.getConfigPath() + "aliases.dat"));
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			int pos = line.indexOf('=');
			if (pos > 0)
				aliases.put(line.substring(0, pos).trim().toLowerCase(), TGlob.csvToList(line.substring(pos + 1)));
		}
	}

	public static synchronized AliasRegistry getInstance() {
		if (instance == null)
			instance = new AliasRegistry();
		return instance;
	}

	/**
	 * Returns a new list of the addresses the alias stands for, which the caller may change, or
	 * null if address is not an alias.
	 */
	public List getAliases(String address) {
		List list = (List) aliases.get(address.toLowerCase());
		return list == null ? null : new ArrayList(list);
	}

	public boolean isKnownAddress(String address) {
		return address != null && aliases.containsKey(address.toLowerCase());
	}
}
