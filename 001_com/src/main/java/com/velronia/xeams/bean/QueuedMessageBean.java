package com.velronia.xeams.bean;

import app.common.CommonUtils;

import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.d_2;

/**
 * A display summary of one queued mail file. The constructor never throws; isValid reports whether
 * the headers could be read.
 */
public class QueuedMessageBean
{
  private String subject, sender, recipient;
  private long lastSent, queuedSince;
  private int failedAttemptCount, failedAttempCount;
  private String fileName;
  private boolean valid;

  /**
   * queuedSince is the file's modification time. It is set before parsing, so it is filled even
   * when reading fails.
   */
  public QueuedMessageBean( File mailFile )
  {
    this.fileName = mailFile.getName();
    this.queuedSince = mailFile.lastModified();

    MailMessage message;
    try
    {
      message = new MailMessage(mailFile);
      String headers = message.getHeaderText();

      InternetHeaders mimeHeaders;
      mimeHeaders = new InternetHeaders(CommonUtils.strToInputStream(headers));

      // Lets decodeText handle encoded words loosely. This is a JVM-wide system property, so it
      // affects all JavaMail decoding in the process.
      System.setProperty("mail.mime.decodetext.strict", "false");
      subject = mimeHeaders.getHeader("Subject", ",");
      if ( subject != null )
      {
        subject = MimeUtility.decodeText(subject);
        subject = d_2.a( subject );
      }

      // Falls back to the envelope sender header, then to "Unknown", so a valid bean never has a
      // null sender.
      sender = mimeHeaders.getHeader("From", ",");
      if ( sender == null )
        sender = mimeHeaders.getHeader("X-SM_EnvelopeFrom", ",");

      if ( sender == null )
        sender = "Unknown";
      else
      {
        // It may be in the form "Name" <address>. Extract the address:
        try {
          // If the header does not parse as an address, the raw header text is kept.
          sender = new InternetAddress( sender ).getAddress();
        } catch (Exception imm) {}
      }

      // X-SMRecipient takes priority, and only a To value is reduced to a bare address. With
      // neither header present, recipient stays null.
      recipient = mimeHeaders.getHeader("X-SMRecipient", ",");
      if ( recipient == null )
      {
        recipient = mimeHeaders.getHeader("To", ",");
        // It may be in the form "Name" <address>. Extract the address:
        try {
          recipient = new InternetAddress( recipient ).getAddress();
        } catch (Exception imm) {}
      }

      valid = true;
    }
    catch (Exception e)
    {
      // Marks the bean invalid; fields not yet reached stay null.
      LoggingFW.log( 40000, this, "Unable to read " + mailFile.getAbsolutePath() + ". Error: " + e.getMessage() );
      valid = false;
    }
  }

  /**
   * @return the failedAttemptCount
   */
  public int getFailedAttemptCount()
  {
    return failedAttemptCount;
  }
  public int getFailedAttempCount()
  {
    return failedAttempCount;
  }

  /**
   * @return the fileName
   */
  public String getFileName()
  {
    return fileName;
  }
  /**
   * @return the lastSent
   */
  public long getLastSent()
  {
    return lastSent;
  }
  /**
   * @return the lastSent as a formatted string, or the queued time if never sent
   */
  public String getLastSentAsString()
  {
    // Zero means the message was never sent, so the queued time is shown instead.
    if ( lastSent == 0 )
      return getQueuedSinceAsString();

    return CommonUtils.formatDate( lastSent );
  }
  /**
   * @return the queuedSince
   */
  public long getQueuedSince()
  {
    return queuedSince;
  }
  /**
   * @return the queuedSince as a formatted string
   */
  public String getQueuedSinceAsString()
  {
    return CommonUtils.formatDate( queuedSince );
  }
  /**
   * @return the recipient
   */
  public String getRecipient()
  {
    return recipient;
  }
  /**
   * @return the sender
   */
  public String getSender()
  {
    return sender;
  }
  /**
   * @return the subject
   */
  public String getSubject()
  {
    return subject;
  }
  /**
   * @return the valid
   */
  public boolean isValid()
  {
    return valid;
  }

  /**
   * @param failedAttempCount the failedAttempCount to set
   */
  public void setFailedAttempCount( int failedAttempCount )
  {
    this.failedAttempCount = failedAttempCount;
  }
  public void setFailedAttemptCount( int failedAttemptCount )
  {
    this.failedAttemptCount = failedAttemptCount;
  }
  public void setLastSent( long lastSent )
  {
    this.lastSent = lastSent;
  }
}
