package com.velronia.xeams.gateway;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.EmailAddress;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.util.AppConfig;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/*
 * Holds the gateway IP addresses listed in the file gateway.dat of the configuration folder
 */

public final class GatewayAddressList {

	private static GatewayAddressList instance = null;
	private Set addresses = new HashSet(11);


	/**
	 * Enforce as Singleton
	 */
	private GatewayAddressList() {
	}


	/**
	 * Allows access to this object
	 */
	public static GatewayAddressList getInstance() {
		File file = null;
		if (instance == null) {
			instance = new GatewayAddressList();
			file = new File(AppConfig.getConfigPath()+"gateway.dat");
			if (file.exists()) {
				instance.addresses = new HashSet(11);
				TGlob.fillSetWithFileEntries(instance.addresses, file);
			}
		}

		return instance;
	}

	public static String canonicalize(String email) {
		if (email==null || email.length()==0) {
			return null;
		}
		return new EmailAddress(email).getCanonical();
	}

	/**
	 * Returns TRUE if the given IP address is in the list.
	 *
	 * @param ip IP Address
	 * @throws InvalidInputException when the entry is not a valid IP address
	 */
	public final boolean containsIp(String ip) throws InvalidInputException {
		if (TGlob.isValidIP(ip)) {
			return this.addresses.contains(ip);
		} else {
			throw new InvalidInputException("Provided entry is not a valid IP address.");
		}
	}
}
