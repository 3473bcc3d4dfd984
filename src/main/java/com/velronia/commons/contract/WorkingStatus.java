package com.velronia.commons.contract;

/**
 * Told what a long running job is doing: a kind, a text and a value.
 */
public interface WorkingStatus {
	public void updateWorkingStatus(int type, String message, int value);
}
