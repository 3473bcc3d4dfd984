/*
 * Prints the name and implementing class of each installed security provider, in the order
 * Security.getProviders returns them. A total count follows. If no providers are installed, it
 * prints a notice and stops.
 */
package com.velronia.commons.util.net;

import java.security.Provider;
import java.security.Security;

public class SecurityProviderList
{

    public static void main(String args[])
    {
        Provider prov[];

        prov = Security.getProviders();

        if (prov == null || prov.length == 0)
        {
            System.out.println("No providers are available.");
            return;
        }

        for (int i=0; i<prov.length; i++)
        {
            System.out.println( prov[i].getName() + " - " + prov[i].getClass().getName());
        }
        System.out.println( "-----------------------------------");
        System.out.println( "Total providers: " + prov.length);
    }
}
