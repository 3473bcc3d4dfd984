package com.velronia.xeams.bean;

/* Defines structures for body filters (or rules) used for advanced spam control */
public interface BodyFilterBean extends ContentFilterBean {
	
	/**
	 * Adds only the pre-processor flag to the ContentFilterBean contract.
	 */
	public boolean isPreProcessor();
	
}
