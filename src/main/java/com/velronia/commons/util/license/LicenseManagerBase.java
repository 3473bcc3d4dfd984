package com.velronia.commons.util.license;

/**
 * Base class of the product license managers.
 */
public abstract class LicenseManagerBase {

	protected LicenseManagerBase() {
	}
}
