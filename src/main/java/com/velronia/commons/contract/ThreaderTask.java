package com.velronia.commons.contract;

import com.velronia.commons.util.ThreadDataHolder;

/**
 * The work that Threader runs on each of its threads.
 */
public interface ThreaderTask {
	public void runInADifferentThread(ThreadDataHolder data);
}
