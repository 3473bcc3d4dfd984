package com.velronia.xeams.util;

/**
 * Loads the message file names into a MessageFileCache on its own thread.
 */
final class MessageFileCacheInflater implements Runnable {

	private MessageFileCache cache;

	MessageFileCacheInflater(MessageFileCache cache) {
		this.cache = cache;
	}

	public final void run() {
		cache.loadAllLists();
	}
}
