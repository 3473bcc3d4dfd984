package com.velronia.commons.contract;

/**
 * Told how much of a long piece of work is done.
 */
public interface WorkDoneStatus {
	public void updatePercentDone(int start, int percentDone);
}
