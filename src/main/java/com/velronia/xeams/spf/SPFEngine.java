package com.velronia.xeams.spf;

import com.velronia.commons.util.net.DNSLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates the SPF record of a sender's domain for the IP that delivered the message (the
 * check_host function of RFC 4408). DNS is read through DNSLookup, so the DNS server set in
 * AppConfig is used. Only IPv4 clients are evaluated; ip6 mechanisms never match.
 */
public class SPFEngine {

	private static SPFEngine instance = null;
	/**
	 * Mechanisms and redirects that need DNS, counted across includes, before the record is
	 * judged unknown.
	 */
	private static final int MAX_DNS_LOOKUPS = 10;
	private static final Pattern MODIFIER = Pattern.compile("([a-zA-Z][a-zA-Z0-9_.-]*)=(.*)");
	// name, optional ":domain-spec" or ":ip", optional "/ip4-cidr", optional "//ip6-cidr"
	private static final Pattern MECHANISM = Pattern.compile("([a-zA-Z][a-zA-Z0-9]*)(?::([^/]+))?(?:/(\\d+))?(?://\\d+)?");
	private static final Pattern MACRO = Pattern.compile("%\\{([slodipvhSLODIPVH])(\\d*)([rR]?)([.+,/_=-]*)\\}|%%|%_|%-");

	private SPFEngine() {
	}

	public static SPFEngine getInstance() {
		if (instance == null)
			instance = new SPFEngine();
		return instance;
	}

	/**
	 * Checks ip against the SPF record of domain. A pass for a domain in SpfTrustedDomains
	 * becomes trustedPass. The score is score's value for the result name.
	 */
	public SPFResult checkSPF(String sender, String domain, String ip, String spfVersion, SPFScore score) {
		String result;
		try {
			result = checkHost(IpAddress.parse(ip), domain, sender, spfVersion.toLowerCase(), new int[1]);
		} catch (NoneException e) {
			result = "none";
		} catch (ErrorException e) {
			result = "error";
		} catch (UnknownException e) {
			result = "unknown";
		}
		if (result.equals("pass") && SpfTrustedDomains.getInstance().isTrusted(domain))
			result = "trustedPass";
		return new SPFResult("SPF check returned <b>" + result + "</b> for domain " + domain + " and IP " + ip, score.getScore(result), result);
	}

	/**
	 * Returns pass, fail, softfail or neutral for the first matching mechanism, follows a
	 * redirect when none matches, and gives neutral otherwise.
	 */
	private String checkHost(IpAddress ip, String domain, String sender, String version, int[] lookups) throws NoneException, ErrorException, UnknownException {
		String[] terms = fetchRecord(domain, version).split(" +");
		String redirect = null;
		for (int i = 1; i < terms.length; i++) {
			Matcher modifier = MODIFIER.matcher(terms[i]);
			if (modifier.matches()) {
				if (modifier.group(1).equalsIgnoreCase("redirect"))
					redirect = modifier.group(2);
				continue;
			}
			String mechanism = terms[i];
			char qualifier = mechanism.charAt(0);
			if ("+-~?".indexOf(qualifier) >= 0)
				mechanism = mechanism.substring(1);
			if (matches(mechanism, ip, domain, sender, version, lookups))
				return qualifier == '-' ? "fail" : qualifier == '~' ? "softfail" : qualifier == '?' ? "neutral" : "pass";
		}
		if (redirect == null)
			return "neutral";
		countLookup(lookups, domain);
		try {
			return checkHost(ip, expand(redirect, ip, domain, sender), sender, version, lookups);
		} catch (NoneException e) {
			throw new UnknownException("Redirect of " + domain + " to " + redirect + " has no SPF record");
		}
	}

	/**
	 * Returns the one TXT record of domain that starts with version, with its quoted strings
	 * joined.
	 */
	private String fetchRecord(String domain, String version) throws NoneException, ErrorException, UnknownException {
		List txt = lookup(domain, "TXT");
		String record = null;
		for (int i = 0; i < txt.size(); i++) {
			String r = joinStrings((String) txt.get(i));
			if (r.toLowerCase().equals(version) || r.toLowerCase().startsWith(version + " ")) {
				if (record != null)
					throw new UnknownException("More than one SPF record for " + domain);
				record = r.trim();
			}
		}
		if (record == null)
			throw new NoneException("No SPF record for " + domain);
		return record;
	}

	private boolean matches(String mechanism, IpAddress ip, String domain, String sender, String version, int[] lookups) throws ErrorException, UnknownException {
		Matcher m = MECHANISM.matcher(mechanism);
		if (!m.matches())
			throw new UnknownException("Invalid SPF mechanism " + mechanism + " for " + domain);
		String name = m.group(1).toLowerCase();
		String target = m.group(2) == null ? domain : expand(m.group(2), ip, domain, sender);
		int prefix = m.group(3) == null ? 32 : Integer.parseInt(m.group(3));
		if (name.equals("all"))
			return true;
		if (name.equals("ip4"))
			return inNetwork(ip, target, prefix);
		if (name.equals("ip6"))
			return false;
		countLookup(lookups, domain);
		if (name.equals("a"))
			return anyInNetwork(ip, lookup(target, "A"), prefix);
		if (name.equals("mx")) {
			List mx = lookup(target, "MX");
			for (int i = 0; i < mx.size(); i++) {
				String s = (String) mx.get(i);
				ParsedPair pair = new ParsedPair(s.substring(0, s.indexOf(' ')), s.substring(s.indexOf(' ') + 1));
				if (anyInNetwork(ip, lookup(pair.text, "A"), prefix))
					return true;
			}
			return false;
		}
		if (name.equals("ptr")) {
			String suffix = stripDot(target.toLowerCase());
			List hosts = lookup(ip.reverse() + ".in-addr.arpa", "PTR");
			for (int i = 0; i < hosts.size(); i++) {
				String host = stripDot(((String) hosts.get(i)).toLowerCase());
				if ((host.equals(suffix) || host.endsWith("." + suffix)) && lookup(host, "A").contains(ip.formatAddress()))
					return true;
			}
			return false;
		}
		if (name.equals("exists"))
			return lookup(target, "A").size() > 0;
		if (name.equals("include")) {
			try {
				return checkHost(ip, target, sender, version, lookups).equals("pass");
			} catch (NoneException e) {
				throw new UnknownException("Included domain " + target + " has no SPF record");
			}
		}
		throw new UnknownException("Unknown SPF mechanism " + name + " for " + domain);
	}

	private static void countLookup(int[] lookups, String domain) throws UnknownException {
		if (++lookups[0] > MAX_DNS_LOOKUPS)
			throw new UnknownException("More than " + MAX_DNS_LOOKUPS + " DNS lookups for the SPF record of " + domain);
	}

	/**
	 * Records of the given type; none found gives an empty list, a DNS failure ErrorException.
	 */
	private static List lookup(String name, String type) throws ErrorException {
		List values = DNSLookup.getInstance().lookupAll("", name, new String[]{type}, false);
		if (values.contains(DNSLookup.ERROR))
			throw new ErrorException("DNS error while looking up the " + type + " record of " + name);
		values.remove(DNSLookup.NOT_FOUND);
		return values;
	}

	private static boolean anyInNetwork(IpAddress ip, List addresses, int prefix) throws UnknownException {
		for (int i = 0; i < addresses.size(); i++) {
			if (inNetwork(ip, (String) addresses.get(i), prefix))
				return true;
		}
		return false;
	}

	private static boolean inNetwork(IpAddress ip, String network, int prefix) throws UnknownException {
		return IpAddress.parseWithPrefix(network, prefix).getNetworkAddress().equals(IpAddress.parseWithPrefix(ip.formatAddress(), prefix).getNetworkAddress());
	}

	/**
	 * The DNS provider returns a TXT record as its strings separated by spaces, each quoted when
	 * it holds a space. The strings are joined without separators, as SPF requires.
	 */
	private static String joinStrings(String txt) {
		StringBuffer sb = new StringBuffer(txt.length());
		boolean quoted = false;
		for (int i = 0; i < txt.length(); i++) {
			char c = txt.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (quoted || c != ' ')
				sb.append(c);
		}
		return sb.toString();
	}

	private static String stripDot(String host) {
		return host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
	}

	/**
	 * Expands the SPF macros in a domain-spec, e.g. "%{ir}.%{v}._spf.%{d}".
	 */
	private static String expand(String spec, IpAddress ip, String domain, String sender) {
		Matcher m = MACRO.matcher(spec);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value;
			if (m.group(1) == null) {
				value = m.group().equals("%%") ? "%" : m.group().equals("%_") ? " " : "%20";
			} else {
				int at = sender.lastIndexOf('@');
				switch (Character.toLowerCase(m.group(1).charAt(0))) {
					case 's': value = sender; break;
					case 'l': value = at > 0 ? sender.substring(0, at) : "postmaster"; break;
					case 'o': value = sender.substring(at + 1); break;
					case 'i': value = ip.formatAddress(); break;
					case 'v': value = "in-addr"; break;
					case 'p': value = "unknown"; break;
					default: value = domain; // d, and h as no HELO name is at hand
				}
				StringTokenizer st = new StringTokenizer(value, m.group(4).length() == 0 ? "." : m.group(4));
				List parts = new ArrayList();
				while (st.hasMoreTokens())
					parts.add(st.nextToken());
				if (m.group(3).length() > 0)
					Collections.reverse(parts);
				if (m.group(2).length() > 0 && Integer.parseInt(m.group(2)) < parts.size())
					parts = parts.subList(parts.size() - Integer.parseInt(m.group(2)), parts.size());
				value = String.join(".", parts);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
