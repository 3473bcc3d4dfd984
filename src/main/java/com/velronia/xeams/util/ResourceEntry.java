package com.velronia.xeams.util;

/**
 * One resource known to VersionManager: its type, build number, version, file name and the
 * folder it is installed in.
 */
final class ResourceEntry {
	int entityType;
	int buildNumber;
	String version;
	String resourceName;
	String destination;

	ResourceEntry(int entityType, int buildNumber, String version, String resourceName, String destination) {
		this.entityType = entityType;
		this.buildNumber = buildNumber;
		this.version = version;
		this.resourceName = resourceName;
		this.destination = destination;
	}
}
