package com.velronia.xeams.plugin;

import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

public interface EmailMessage {

    /**
     * Returns the domain part of an email address, i.e. the part behind "@".
     * 
     * @param emailAddress Email address for which domain name needs to be returned.
     * 
     * @return Domain name part of the email address.
     */
    String extractDomain(String emailAddress);
    
    /**
     * Returns the domain name out of the FROM part of the message. 
     * 
     * @return Domain part of the sender's address
     * 
     * @see #extractDomain(String)
     */
    String extractDomain();
        
    /**
     * Retrieves all recipients of the message.
     * 
     * @return An array of all the recipients
     */
    String[] getAllRecipients();    
    
    /**
     * Retrieves the content type of the mime message.
     */
    String getContentType();    
    
    /**
     * Extracts the FROM header and returns the value part. 
     * 
     * @return The FROM part of the message. 
     */
    String getFrom();    
    
    /**
     * Returns only the email address portion of the FROM header, without the 
     * display name.
     * 
     * @return The pure email address from the from header.
     * @see #getFrom
     */
    String getFromEmail();
    
    /**
     * Returns the value of the HEADER. If no value is found, it returns the default.
     * 
     * @param headerName Name of the header.
     * @param defaultValue Value to be returned if the header is not found
     * 
     * @return the value of the header.
     */
    String getHeader(String headerName, String defaultValue);
    
    /**
     * Returns the HELO or EHLO command sent by the client.
     */
    String getHelloCommand();

    /**
     * Retrieves the main portion of the incoming message.
     * 
     * @return Main portion of the email. 
     */
    String getMainBody();

    /**
     * Returns the MimeMessage for this message.
     * 
     * @return MimeMessage retrieved from parsing the raw message.
     */
    MimeMessage getMimeMessage();

    /**
     * Returns the raw message as it was delivered over network.
     * 
     * @return original raw message as delivered over the network.
     */
    byte[]   getOriginalRawMessage();
    
    /**
     * Returns the sender information taken from the RECEIVED header. 
     * 
     * @return Sender information as a String, if any.
     */
    String getSenderHeader();

    /**
     * Returns the IP address of the sender.
     * 
     * @return the IP address of the sender.
     * @see #getSenderHeader()
     */
    String getSendersIP();

    
    /**
     * Gets the "Date" field of this message.
     */
    Date getSentDate();
    
    /**
     * Extracts the sender's email address from the SMTP envelope (MAIL FROM:). 
     * 
     * @return Sender's email address picked up from the envelope. 
     */
    String getSmtpMailFrom();

    /**
     * Returns the subject of this message.
     * 
     * @return Subject of the message.
     */
    String getSubject();
    
    /**
     * Returns the message body with the signature stripped off. 
     * 
     * @return Message with Signature stripped off.
     */
    public String getTrimmedBody();
    
    /**
     * Return true if the message is considered to be in HTML format.
     * 
     * @return True, if the message is considered to be in HTML format. 
     */
    boolean isBodyInHtml();

    /**
     * Returns true if the message is a non-delivery report.
     */
    boolean isNDR();     
    
    /***
     * Returns the list of servers that are along the transmission path 
     * (kind of gives you the list of relay servers). 
     * 
     * @return List of servers that received the email packet. 
     */    
    List<String> relayServerIP();                  
}
