package com.velronia.xeams.util;

import com.velronia.xeams.rulesengine.RulesDataHolder;

/**
 * Interface to handle rules profile changes
 * 
 */
public interface RulesProfileSaver {

	/**
	 * Saves the rules engine profile.
	 * 
	 * @return True on success
	 */
	public boolean saveProfile(RulesDataHolder data);

	/**
	 * Reads the rules engine profile.
	 * 
	 * @return True on success
	 */
	public boolean readProfile(RulesDataHolder data);
}
