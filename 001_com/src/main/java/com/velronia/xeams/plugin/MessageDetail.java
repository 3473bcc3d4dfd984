package com.velronia.xeams.plugin;

import com.velronia.commons.fileupload.HostNameResolver;
import com.velronia.xeams.bean.NameValuePair;

import app.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A container class that holds relevant information about 
 * a message that is passed to a filter.
 */
public class MessageDetail {

    private static String[] networkPrefixes = HostNameResolver.getNetworkPrefixes( false, false, false, 0 );


    // This indicates where the message came from.
    private byte     messageSource;

    private boolean  senderAuthenticated = false;

    private boolean  senderAllowedToRelay = false;
    private String   senderIP;
    private boolean  senderIPWhiteListed = false;
    private boolean  trustedBySpf        = false;    
    
    private int lcid; // Locale ID

    // Additional headers for the message
    private List<NameValuePair> additionalHeaders = new ArrayList<NameValuePair>();    

// ------------------------------------------------------------------------------------
// Getters & Setters 
// ------------------------------------------------------------------------------------
    public void addAdditionalHeader(String name, String value) {
        additionalHeaders.add( new NameValuePair( name, value ) );
    }
    
    public List<NameValuePair> getAdditionalHeaders() {
        return additionalHeaders;
    }

    public byte getMessageSource() {
        return messageSource;
    }

    public String getSenderIP() {
        return senderIP;
    }

    public boolean isSenderIsAuthenticated() {
        return senderAuthenticated;
    }

    public boolean isSenderOnTheSameNetwork() {

        // The senderIP MUST be set before calling this method. Otherwise this
        // method will return false
        if ( senderIP == null || ! CommonUtils.isValidIP(senderIP) ) {
            return false;
        }
        if ( senderIP.equals("127.0.0.1") || senderIP.startsWith("0:0:0:0:0:0:0:1") ) {
            return true;
        }

        int index = senderIP.lastIndexOf('.');
        if ( index <= 0 ) {
            return false;
        }

        // Compare everything up to and including the last dot with the local network prefixes
        String rootPrefix = senderIP.substring( 0, index+1 );

        for ( int i=0; i < networkPrefixes.length; i++ ) {
            if ( networkPrefixes[i].startsWith( rootPrefix ) ) {
                return true;
            }
        }
        return false;
    }
    
    public void setMessageSource(byte messageSource) {
        this.messageSource = messageSource;
    }

    public void setSenderIP(String senderIP) {
        this.senderIP = senderIP;
    }

    public void setSenderIsAuthenticated(boolean senderAuthenticated) {
        this.senderAuthenticated = senderAuthenticated;
    }
    
    public void setSenderIPWhiteListed( boolean b ) {
        senderIPWhiteListed = b; 
    }
    
    /**
     * Returns true if the sender's IP is whitelisted. 
     */
    public boolean isSenderIPWhiteListed() {
        return senderIPWhiteListed; 
    }    
    
    public void setSenderAllowedToRelay( boolean b ) {
        senderAllowedToRelay = b; 
    }
    
    public boolean isSenderAllowedToRelay() {
        return senderAllowedToRelay;
    }

    public void setLcid( int s ) {
        lcid = s; 
    }
    
    public int getLcid() {
        return lcid; 
    }

    
    public void setTrustedBySpf( boolean b ) {
    	trustedBySpf = b;
    }
    
    
    /**
     * Returns true if the sender is trusted by SPF. 
     */ 
    public boolean isTrustedBySpf() {
    	return trustedBySpf;
    }        
}
