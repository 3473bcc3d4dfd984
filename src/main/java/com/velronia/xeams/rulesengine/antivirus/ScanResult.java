package com.velronia.xeams.rulesengine.antivirus;

/**
 * Result of a scan that found a virus.
 */
public class ScanResult {

	private String virusName;

	public ScanResult(String virusName) {
		this.virusName = virusName;
	}

	public String getVirusName() {
		return virusName;
	}
}
