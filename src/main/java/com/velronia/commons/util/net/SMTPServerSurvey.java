/*
 * Reads domain names from an input file and asks EmailValidator for the SMTP server details of
 * each one. It writes one quoted, comma-separated line per returned server to the output file and
 * to the console. A domain that fails is reported, and the loop moves on to the next domain.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SMTPServerSurvey
{

    public static void main(String args[])
        {
        // Load the settings
        String inputFile = TGlob.prompt( "Input file:", "sortedDomains.txt" );
        // Both file names come from TGlob.prompt, which is given the default names to offer.
        String outFile = TGlob.prompt( "Output file", "smtpResult.txt" );

        EmailValidator SMTPCheck = new EmailValidator( null );
        Collection indomains = new ArrayList( 10 );

        List retval;

        File fin = new File( inputFile );
        PrintWriter stream;
        try
            {
            // Autoflush is on, so each println reaches the file at once. If the output file cannot
            // be opened, the program stops before it reads any input.
            stream = new PrintWriter( new FileWriter( outFile ), true);
            }
        catch (IOException ioErr)
            {
            ioErr.printStackTrace();
            return;
            }

        TGlob.fillSetWithFileEntries(indomains, fin);

        // This only prints a notice: with an empty collection, the loop below simply does nothing.
        if (indomains.size() == 0)
            {
            System.out.println("Either input file was not found or it is not in expected format.");
            }
        for (Iterator it = indomains.iterator(); it.hasNext(); )
            {
            String domain = (String) it.next();
            // Entries without a dot are skipped and never queried.
            if ( domain.indexOf( "." ) == -1 )
                continue;
            try
                {
                retval = SMTPCheck.getSMTPServerInfo("", domain);
                for ( int i=0; i<retval.size(); i++ )
                    {
                    EmailValidator.SMTPServerInfo smtpInfo = (EmailValidator.SMTPServerInfo)retval.get( i );
                    String line = "\"" + domain + "\",\"" + smtpInfo.ipAddress + "\",\"" + smtpInfo.greeting + "\"";
                    stream.println( line );
                    System.out.println( line );
                    }
                }
            catch (Exception err)
                {
                // A failure ends work on this domain only; the loop goes on with the next entry.
                System.out.println("ERROR (" + domain + ") - " + err.getMessage());
                }
            }
        stream.flush();
        stream.close();
    }
}
