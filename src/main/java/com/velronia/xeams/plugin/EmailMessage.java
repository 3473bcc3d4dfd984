package com.velronia.xeams.plugin;

import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

/**
 * <p>Title: EmailMessage</p>
 *
 * <p>Wraps an email into an object that the engine uses in its processing of emails.
 * </p>
 */
public interface EmailMessage
{
  /**
   * @return The sender of the message
   * 
   * @see #getSenderHeader
   * @see #getFromEmail
   */
  public String getFrom();

  /**
   * @return IP addresses of the servers that relayed the message
   */
  public List relayServerIP();

  /**
   * @return Sender header value of the message
   * @see #getFrom
   */
  public String getSenderHeader();

  /**
   * @return Email address of the sender
   *
   * @see #getFrom
   **/
  public String getFromEmail();

  /**
   * @return The subject
   */
  public String getSubject();

  /**
   * @return The main body of the message
   */
  public String getMainBody();

  /**
   * @return The trimmed body of the message
   */
  public String getTrimmedBody();

  /**
   * @return Sent date of the email
   */
  public Date getSentDate();

  /**
   * @return String[] Array of all recipient addresses
   */
  public String[] getAllRecipients();

  /**
   * Looks up the header named inName. The delimiter is handed to the implementation, which defines
   * how it is applied.
   */
  public String getHeader(String inName, String delimiter);

  /**
   * @return The content type of the message
   */
  public String getContentType();

  /**
   * @return String The destination domain
   * @see #extractDomain(String)
   */
  public String extractDomain();

  /**
   * @return String Hostname sent by the Sender MTA via HELO/EHLO command
   */
  public String getHelloCommand();

  /**
   * @return String The destination domain extracted for the given address
   *
   * @see #extractDomain()
   */
  public String extractDomain(String toAddress);

  /**
   * @return The original raw message in byte array.
   */
  public byte[] getOriginalRawMessage();

  /**
   * @return MimeMessage The underlying JavaMail message
   */
  public MimeMessage getMimeMessage();

  /**
   * @return String IP of the client that is sending this email
   */
  public String getSendersIP();

  /**
   * Return the Mail From address that was sent via the <b>MAIL FROM:</b> SMTP command
   *
   * @return String
   */
  public String getSmtpMailFrom();

  /**
   * Is the body formatted in HTML.
   *
   * @return boolean
   */
  public boolean isBodyInHtml();

  /**
   * Determines if it is a non-delivery report.
   */
  public boolean isNDR();

}
