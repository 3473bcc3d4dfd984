package com.velronia.commons.util.net;

import com.velronia.commons.contract.HostResolver;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * This class is used to get the IP address of a given host name from an
 * in-memory cache
 * <P>
 */

public class LocalDNS
{
    /**
     * Created on first use, and the hosts file is read before the instance is first returned.
     * Later calls reuse that instance without rereading the file.
     */
    private static LocalDNS singleton = null;

    public static LocalDNS getInstance()
    {
        if (singleton == null)
        {
            singleton = new LocalDNS();
            singleton.refresh();
        }

        return singleton;
    }

    public static void main(String[] args)
    {
    }

    // The key is the domain name and value is in the format ip1,ip2,ip3, ..
    private Hashtable<String, String> dnsEntries;

    /*
     * If a domain has no entry of its own, the IPs set for the key
     * "ALLDOMAINS" are used for it.
     */

    /**
     * File name for local DNS entries
     */
    private static final String LOCAL_DNS_FILE = "hosts.txt"; //$NON-NLS-1$

    /**
     * This key is used to keep track of the IP to use for any domain name.
     */
    private static final String ALL_DOMAINS = "ALLDOMAINS"; //$NON-NLS-1$

    /**
     * Constructor
     */
    public LocalDNS()
    {
        dnsEntries = new Hashtable<>();
    }

    /**
     * Adds a new entry in the local cache.
     * 
     * @param name
     *            - The domain name
     * @param value
     *            - MX hosts in the format host1,host2... hostN
     */
    public void add(String name, String value)
    {
        // Stored only in memory, with the name in lower case as getIP looks it up; call save to
        // write it to the file.
        dnsEntries.put(name.toLowerCase(), value);
    }

    // This Collection keeps the downstream HostResolvers
    private List<HostResolver> downstreamHostResolvers = new ArrayList<HostResolver>();

    /**
     * Adds a downstream host resolver. A downstream host resolver can be called
     * to get the ip address of a domain name. It has to implement the
     * com.velronia.commons.contract.HostResolver Interface
     * 
     * @param oneResolver
     */
    public void addDownstreamResolvers(HostResolver oneResolver)
    {
        // Resolvers are queried in the order they were added.
        downstreamHostResolvers.add(oneResolver);
    }

    /**
     * Returns all the domain names that are currently in the inventory
     * 
     * @return
     */
    public Enumeration<String> getAllDomains()
    {
        return dnsEntries.keys();
    }

    /**
     * Gets the IP address for a domain name.
     *
     * @param domainName
     *            - The domain name for which the IP is sought
     * @returns MX Host IP
     */
    public String getIP(String domainName)
    {
        return getIP(domainName, true);
    }

    /**
     * Gets the IP address for a domain name.
     *
     * @param domainName
     *            - The domain name for which the IP is sought
     * @param queryDownstreamers
     *            - Whether a downstream lookup should be done or not.
     * 
     * @returns MX Host IP
     */
    public String getIP(String domainName, boolean queryDownstreamers)
    {
        // First check the downstream HostResolvers, if any is set
        if (queryDownstreamers)
        {
            for (int i = 0; i < downstreamHostResolvers.size(); i++)
            {
                // The first resolver to return a non-null value wins, even if that value is empty,
                // and the local entries are then not consulted.
                String candidate = downstreamHostResolvers.get(i).getIP(domainName);
                if (candidate != null)
                {
                    return candidate;
                }
            }
        }

        // Names are kept in lower case, so the lookup ignores case.
        String answer = dnsEntries.get(domainName.toLowerCase());
        if (answer == null)
        {
            // ALLDOMAINS answers for any name that has no entry of its own.
            answer = dnsEntries.get(ALL_DOMAINS.toLowerCase());
        }

        if (answer == null)
        {
            // Callers get an empty string, never null, when nothing is known.
            return "";
        }

        // Adjust the answer to return one randomly
        if (answer.indexOf(",") > 0) //$NON-NLS-1$
        {
            TokenHolder tokens = new TokenHolder(answer, ","); //$NON-NLS-1$
            int randomIndex = TGlob.getARandomInt(0, tokens.getTokenCount() - 1);
            return tokens.getTokenAt(randomIndex).trim();
        }

        return answer;
    }

    /**
     * Refreshes or initializes this cache by reading the dns entries from file.
     * This method is called automatically when the singleton is created. If
     * the LocalDNS file is modified later on, this method can be called to
     * refresh the entries.
     */
    public void refresh()
    {
        // Same property and default as save, so both use the same file. A relative name resolves
        // against the working directory.
        String dnsFileName = System.getProperty("local.dns.file", LOCAL_DNS_FILE); //$NON-NLS-1$
        File f = new File(dnsFileName);
        if (!f.exists())
        {
            LoggingFW.log(Level.DEBUG_INT, this, "No local DNS file found will use the default DNS server to resolve IP addresses. "); //$NON-NLS-1$
            // A missing file leaves any entries already held unchanged.
            return;
        }

        Properties prop = new Properties();

        try
        {
            // Properties format lets key and value be split by whitespace, '=' or ':' and skips
            // '#' lines, so the tab-separated lines written by save load back.
            try (FileInputStream in = new FileInputStream(f))
            {
                prop.load(in);
            }

            Enumeration<?> names = prop.propertyNames();

            while (names.hasMoreElements())
            {
                String key = (String) names.nextElement();

                if (key.trim().length() == 0)
                {
                    continue;
                }

                String value = prop.getProperty(key);

                // Entries are merged: file values overwrite matching keys, but keys absent from
                // the file stay in memory.
                dnsEntries.put(key.toLowerCase(), value);
            }

        } catch (IOException ex)
        {
            LoggingFW.log(Level.WARN_INT, this, "Could not load local dns file for MX records"); //$NON-NLS-1$
        }
    }

    /**
     * Removes a given entry from the in memory cache
     * 
     * @param name
     */
    public void remove(String name)
    {
        dnsEntries.remove(name.toLowerCase());
        // Unlike add, a removal is written to disk at once.
        save();
    }

    /**
     * Saves the LDNS file back to disk. If the definitions have been changed,
     * this method should be called to make the changes permanent.
     * 
     * @return True/False indicating whether the save went through or not.
     */
    public boolean save()
    {
        String dnsFileName = System.getProperty("local.dns.file", LOCAL_DNS_FILE); //$NON-NLS-1$
        File file = new File(dnsFileName);
        try
        {
            // FileWriter truncates the file, so every held entry is rewritten, not just the
            // changes.
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

            Enumeration<String> allEntries = dnsEntries.keys();

            out.println("# Local Hosts File"); //$NON-NLS-1$
            out.println("# This file is used to resolve MX records (and MX records ONLY) for different domains"); //$NON-NLS-1$
            out.println("# Example:"); //$NON-NLS-1$
            out.println("# yourLocalDomain.com   192.168.1.150"); //$NON-NLS-1$
            out.println("# "); //$NON-NLS-1$
            out.println("# This means that if an email needs to be sent out to someone@yourLocalDomain.com SMTP server"); //$NON-NLS-1$
            out.println("# will forward the message to an SMTP server listening on 192.168.1.150"); //$NON-NLS-1$
            while (allEntries.hasMoreElements())
            {
                String name = allEntries.nextElement();
                String value = dnsEntries.get(name);
                // Tab-separated so refresh can read the line back as a property.
                out.println(name + "\t" + value); //$NON-NLS-1$
            }

            out.flush();
            out.close();
            return true;
        } catch (IOException ex)
        {
            LoggingFW.log(Level.ERROR_INT, this, ex.getMessage());
            return false;
        }

    }

}
