package com.velronia.xeams.gateway;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/*
 * Tells whether an SMTP client is a trusted gateway (listed in gateway.dat, see
 * GatewayAddressList) and finds the IP address of the host that sent a message
 * to such a gateway.
 */
public final class TrustedGateways {

	private static TrustedGateways instance = new TrustedGateways();

	private static final Pattern IP = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})");
	private static final Pattern BY = Pattern.compile("(^|\\s)by\\s", Pattern.CASE_INSENSITIVE);

	private TrustedGateways() {
	}

	public static TrustedGateways getInstance() {
		return instance;
	}

	/**
	 * Returns TRUE if the given IP address is a trusted gateway.
	 *
	 * @throws InvalidInputException when ip is not a valid IP address
	 */
	public boolean isTrustedGateway(String ip) throws InvalidInputException {
		return GatewayAddressList.getInstance().containsIp(ip);
	}

	/**
	 * Goes through the Received headers from the top and returns the first IP
	 * address in a "from" part that is not a trusted gateway, or null if there
	 * is none.
	 *
	 * @param header the message header
	 * @throws InvalidInputException when a "from" part holds an invalid IP address
	 */
	public String findOriginalSenderIp(String header) throws InvalidInputException {
		String[] received;
		try {
			received = new InternetHeaders(TGlob.strToInputStream(header)).getHeader("Received");
		} catch (MessagingException e) {
			LoggingFW.log(Level.WARN_INT, this, "Unable to parse headers. " + e.getMessage());
			return null;
		}
		for (int i = 0; received != null && i < received.length; i++) {
			String from = BY.split(received[i], 2)[0];
			Matcher m = IP.matcher(from);
			if (m.find() && !isTrustedGateway(m.group(1))) {
				return m.group(1);
			}
		}
		return null;
	}
}
