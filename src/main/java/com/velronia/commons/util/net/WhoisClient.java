/*
 * Whois client built on FingerClient, with port 43 as its default. whoisQuery starts a recursive
 * lookup. When no host is given, the server is picked from the domain's suffix. The client
 * connects, sends the query, and looks for a "ReferralServer:" or "Whois Server:" line in the
 * answer. If one is found, it repeats the lookup at that server and puts a redirect note before
 * the answer. Lookups nest at most five deep. Referrals are not chased when the generic fallback
 * server was chosen.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.fileupload.PatternUtil;
import org.apache.commons.net.FingerClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * The WhoisClient provides NIC style whois lookups.<p>
 *
***/
public final class WhoisClient extends FingerClient
{

    public static final String DEFAULT_HOST = "whois.internic.net";
    public static final int DEFAULT_PORT    = 43;

    public WhoisClient()
    {
        // connect(host) then uses port 43 unless another port is given.
        setDefaultPort(DEFAULT_PORT);
    }


    public final String query( String handle ) throws IOException
    {
        // Passing false asks FingerClient not to request its long-output form.
        return query(false, handle );
    }


    public final InputStream getInputStream( String handle ) throws IOException
    {
        return getInputStream( false, handle );
    }


    /***
     * Facilitates connect, query, disconnect sequence while chasing pointers.
     ***/
    public final String whoisQuery(String domain, String host)
    {
        // The recursion depth starts at 1 and grows by one with each referral followed.
        return lookup( domain, host, 1 );
    }


    private String followRedirect( String domain, String host, int level, String retval, String refServer )
    {
        // Asks the referred server one level deeper.
        String referredAnswer = lookup( domain, refServer, level + 1 );
        // If that lookup hit the depth limit or could not connect, the answer from the referring
        // server is returned instead. Those are the exact strings lookup returns in those cases.
        if ( referredAnswer == null || referredAnswer.equals( "RecursiveError") || referredAnswer.equals( "Could not connect to WHOIS server" ) )
            return retval;

        return "Redirected from " + host + " to " + refServer + "\r\n\r\n" + referredAnswer;
    }

    // ___________________________________
    private String lookup(String domain, String host, int level )
    {
        // Levels 1 through 5 make real queries. A sixth nested call returns this marker, which
        // followRedirect treats as a failure.
        if (level > 5)
            {
            return "RecursiveError";
            }

        // The lowercased name is used for the suffix checks and for the query text.
        String domainLC = domain.toLowerCase();

            String answer = "";
            boolean followReferrals = true;

            // No host given: pick the WHOIS server from the domain's suffix
            if ( (host == null) || (host.trim().length() == 0) )
                {
                // Only the end of the name is tested, so "example.co.uk" matches ".uk". The host
                // parameter is reassigned locally and the caller is not affected.
                if ( domainLC.endsWith( ".com") )
                    host = "whois.internic.net";

                else if ( domainLC.endsWith( ".net") )
                    host = "whois.internic.net";

                else if ( domainLC.endsWith( ".org") )
                    host = "whois.publicinterestregistry.net";

                else if ( domainLC.endsWith( ".edu") )
                    host = "whois.educause.net";

                else if ( domainLC.endsWith( ".biz") )
                    host = "whois.neulevel.biz";

                else if ( domainLC.endsWith( ".info") )
                    host = "whois.afilias.info";

                else if ( domainLC.endsWith( ".us") )
                    host = "whois.nic.us";

                else if ( domainLC.endsWith( ".uk") )
                    host = "whois.nic.uk";

                else if ( domainLC.endsWith( ".ca") )
                    host = "whois.cira.ca";

                else if ( domainLC.endsWith( ".de") )
                    host = "whois.nic.de";

                else if ( domainLC.endsWith( ".ws") )
                    host = "whois.nic.ws";

                else if ( domainLC.endsWith( ".au") )
                    host = "whois.aunic.net";

                else if ( domainLC.endsWith( ".in") )
                    host = "whois.ncst.ernet.in";

                else if ( domainLC.endsWith( ".nu") )
                    host = "whois.nic.nu";

                // Generic fallback; its answer is returned without chasing referrals
                else
                    {
                    host = "whois.arin.net";
                    // Whatever the fallback server answers is returned unchanged.
                    followReferrals = false;
                    }
                }

        try
        {
                // With no port argument, this goes to the default port set in the constructor.
                connect( host );

                // ARIN queries get a '+ ' prefix
                if (host.equalsIgnoreCase("whois.arin.net" ))
                    answer = query( "+ " + domainLC );
                else
                    answer = query( domainLC );

                // Set to false only in the fallback branch, so a caller-supplied host still has
                // its referrals followed.
                if (!followReferrals)
                    return answer;

                // Collect, exctract the server, tag piece
        String referralTag = "ReferralServer: whois[\\S]*";
        String referralLine = PatternUtil.firstMatch( answer, referralTag );
        String refServer;


        if ((referralLine != null) && (referralLine.length() > 0))
            {
            refServer = referralLine.substring( "ReferralServer: ".length() );
            if ((refServer != null) && (refServer.length() > 0))
                {
                refServer = refServer.substring("whois://".length());

                // A referral that names whois.arin.net is not followed; the code falls through to
                // the "Whois Server:" check.
                if (!refServer.equals("whois.arin.net"))
                    {
                    return followRedirect( domainLC, host, level, answer, refServer );
                    }
                }
            }

        // Collect, exctract the server, tag piece
        referralTag = "Whois Server: whois[\\S]*";
        // This check runs only when no ReferralServer referral was followed above, so that line
        // takes priority when both appear.
        referralLine = PatternUtil.firstMatch( answer, referralTag );
        if ((referralLine != null) && (referralLine.length() > 0))
            {
            // This form has no scheme, so "Whois Server: whois.example.net" gives
            // "whois.example.net" directly.
            refServer = referralLine.substring( "Whois Server: ".length() );
            if (!refServer.equals("whois.arin.net"))
                {
                return followRedirect( domainLC, host, level, answer, refServer );
                }
            }

          // With no referral worth following, the server's answer is returned as is.
          return answer;
        }
        catch ( IOException ioErr)
        {
            // An IOException from connect or query becomes this fixed string, which followRedirect
            // recognises so it can keep the referring server's answer.
            return  "Could not connect to WHOIS server";
        }
    }
}
