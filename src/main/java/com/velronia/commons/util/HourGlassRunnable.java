package com.velronia.commons.util;

import java.awt.Component;

/**
 * Applies or removes the hour glass cursor on a component, for use on its own thread.
 */
public class HourGlassRunnable implements Runnable {
	private Component target;
	private boolean applyThis;

	public HourGlassRunnable(Component target, boolean applyThis) {
		this.target = target;
		this.applyThis = applyThis;
	}

	public void run() {
		TGlob.hourGlass(target, applyThis);
	}
}
