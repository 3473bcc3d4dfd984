package com.velronia.commons.util.net;

/**
 * This class represents an MX record that is within an MX query reponse.
 * <P>
 * 
 */
public class MXRecord implements Comparable<MXRecord>
{
    /**
     * Priority level
     */
    private int priority;
    /**
     * Domain name
     */
    private String domainName;
    /**
     * Host name
     */
    private String hostName;
    /**
     * IP address
     */
    private String ip;

    public MXRecord()
    {
        super();
    }

    /**
     * @param priority
     * @param domainName
     * @param hostName
     * @param ip
     */
    public MXRecord(int priority, String domainName, String hostName, String ip)
    {
        super();
        this.priority = priority;
        this.domainName = domainName;
        this.hostName = hostName;
        this.ip = ip;
    }

    /**
     * @return Returns the domainName.
     */
    public String getDomainName()
    {
        return domainName;
    }

    /**
     * @return Returns the hostName.
     */
    public String getHostName()
    {
        return hostName;
    }

    /**
     * @return Returns the hostName without the '.' at the end (if any).
     */
    public String getHostNameWithoutEndingDot()
    {
        // A null host name stays null rather than becoming empty.
        if (hostName == null)
        {
            return null;
        }

        // Only one trailing dot is removed: "mx.example.com." becomes "mx.example.com".
        if (hostName.endsWith("."))
        {
            return hostName.substring(0, hostName.length() - 1);
        } else
        {
            return hostName;
        }
    }

    /**
     * @return Returns the ip.
     */
    public String getIp()
    {
        return ip;
    }

    /**
     * @return Returns the priority.
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * @param domainName
     *            The domainName to set.
     */
    public void setDomainName(String domainName)
    {
        this.domainName = domainName;
    }

    /**
     * @param hostName
     *            The hostName to set.
     */
    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    /**
     * @param ip
     *            The ip to set.
     */
    public void setIp(String ip)
    {
        this.ip = ip;
    }

    /**
     * @param priority
     *            The priority to set.
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    /**
     * Returns a string representation of this record
     */
    @Override
    public String toString()
    {
        // Only the IP is shown, as an empty string when it is unset.
        if (ip == null)
        {
            return ""; //$NON-NLS-1$
        }

        return ip;
    }

    /**
     * Orders by priority alone, lowest value first; records of equal priority compare as 0
     * whatever their hosts. Explicit comparisons avoid the overflow a subtraction could give.
     */
    @Override
    public int compareTo(MXRecord o)
    {
        MXRecord other = o;

        if (other.priority < priority)
        {
            return 1;
        }
        else
        {
            if (other.priority > priority)
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }
    }
}
