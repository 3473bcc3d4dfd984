/*
 * Keeps one shared, lazily created set of trusted domain names, loaded when it is created from a
 * local data file. When that file is missing, its content is fetched from the update URL and saved
 * first. Callers add, clear and query entries in memory, then call save to write the whole set
 * back to the same file, one domain per line.
 */
package com.velronia.xeams.spf;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.SMFrontResourceHandler;
import com.velronia.xeams.util.XeamsHttpAgent;

import java.io.File;
import java.util.HashSet;

public class SpfTrustedDomains {

    private final static String trustedDomainsFilePath =  AppConfig.getConfigPath() + "spfTrustedDomains.dat";
    private final static String remoteDomainsUrl = SMFrontResourceHandler.getUpdateURL() + "spfTrustedDomains.dat";
    private static SpfTrustedDomains spfTrustedDomains = null; //Singleton pattern
    private HashSet trustedDomains;

    private SpfTrustedDomains(){
        trustedDomains = new HashSet(59);
        readSavedDomains();
    }

    public void addADomain(String domain){
        if(domain == null || domain.isEmpty())
            return;
        trustedDomains.add(domain.toLowerCase());
    }

    public void clearAll(){
        trustedDomains.clear();
    }

    public String[] getAllDomains(){
        return ((String[])trustedDomains.toArray(new String[0]));
    }

    public static SpfTrustedDomains getInstance(){
        if(spfTrustedDomains == null)
            spfTrustedDomains = new SpfTrustedDomains();
        return spfTrustedDomains;
    }

    /**
     * Returns true if domain is in the trusted domains list; false otherwise
     */
    public boolean isTrusted(String domain){
        if(domain == null)
            return false;
        // addADomain lowercases what it stores, but the argument here is compared as given, so it
        // only matches those entries when passed in lowercase.
        return trustedDomains.contains(domain);
    }

    public void readSavedDomains(){
        final File f = new File(trustedDomainsFilePath);
        boolean readFile = true;
        if(!f.exists()){
            readFile = false;
            String content = XeamsHttpAgent.fetchUrlThroughProxy(remoteDomainsUrl);
            // A null or empty download leaves readFile false, so the set stays as it was and no
            // file is written.
            if(content != null && content.length() > 0){
                readFile = true;
                TGlob.saveToFile(new File(trustedDomainsFilePath), content);
            }
        }

        if(readFile == false)
            return;
        // Adds the file's entries to whatever the set already holds without clearing it, so a
        // repeated call merges rather than replaces.
        TGlob.fillSetWithFileEntries(trustedDomains, f);


    }

    public void save(){

        String[] domains = getAllDomains();
        StringBuffer sb = new StringBuffer(1024);
        if(domains != null && domains.length != 0) {
            for(int i = 0; i < domains.length; i++)
                sb.append(domains[i]).append(TGlob.LINE_SEP);
        }
        // Overwrites the file with the set in hash order; an empty set writes an empty file.
        TGlob.saveToFile(new File(trustedDomainsFilePath), sb.toString());
    }
}
