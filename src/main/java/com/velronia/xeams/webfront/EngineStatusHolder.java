package com.velronia.xeams.webfront;

import java.io.Serializable;

/**
 * Status of an engine that a cluster slave sends to its master with each ping. The master
 * stamps it with the slave's IP address.
 */
public class EngineStatusHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private String machineIp;

	public EngineStatusHolder() {
	}

	public void setMachineIp(String machineIp) {
		this.machineIp = machineIp;
	}
}
