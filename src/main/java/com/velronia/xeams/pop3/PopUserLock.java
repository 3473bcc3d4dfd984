package com.velronia.xeams.pop3;

import java.util.Hashtable;

/**
 Keeps tracks of users currently logged in via POP3
*/
public final class PopUserLock {

	private static PopUserLock instance;
	private Hashtable lockTimestamps = new Hashtable(37);
	
	private PopUserLock() { }
	
	public static synchronized PopUserLock getInstance() {
		if (instance == null) {
			instance = new PopUserLock();
		}
		return instance;
	}
	
	/**
	 Attempt to lock a user. If the user is already locked and the lock is
	 less than ten minutes old, the lock is refused. An older lock is
	 considered stale and is taken over.
	 @param key User to be locked against, typically email address.
	 @return true if the user can be locked. False otherwise.
	*/
	public final synchronized boolean tryLock(String key) {
		Long lastLockTime = null;
		// Hashtable rejects null keys, so key must not be null. The check and the put run while
		// holding this object's monitor, so only one caller at a time can take a free key.
		if ((lastLockTime = (Long) lockTimestamps.get(key)) == null) {
			lockTimestamps.put(key, new Long(System.currentTimeMillis()));
			return true;
		}
		// A lock older than ten minutes (600000 ms) is treated as stale and taken over. This means
		// a session that never unlocks blocks the user for at most that long.
		if (lastLockTime < System.currentTimeMillis() - 10*60*1000) {
			lockTimestamps.put(key, new Long(System.currentTimeMillis()));
			return true;
		}
		return false;
	}

	/**
	 Unlock the user
	 @param key User to be unlocked, typically the email address.
	*/
	public final void unlock(String key) {
		lockTimestamps.remove(key);
	}		
}
