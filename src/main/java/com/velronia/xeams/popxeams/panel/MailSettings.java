/*
 * Holder for one set of mail settings (server, port, credentials, sender, recipient and subject),
 * with a getter and setter per field and no defaults or validation.
 */
package com.velronia.xeams.popxeams.panel;

/**
 * <p>Title: MailSettings</p>
 *
 * <p>Description: Holder for a set of mail settings</p>
 *
 */
public final class MailSettings
{
  private String server;
  /**
   * The port is kept as text exactly as set; nothing here parses it or checks its range.
   */
  private String port;
  private String username;
  private String password;
  private String fromAddress;
  private String toAddress;
  private String subject;

  public final String getServer() { return server; }
  public final String getPort() { return port; }
  public final String getUsername() { return username; }
  public final String getPassword() { return password; }
  public final String getFromAddress() { return fromAddress;  }
  public final String getToAddress() { return toAddress; }
  public final String getSubject() { return subject;  }

  public final void setServer(String server) { this.server = server; }
  public final void setPort(String port) { this.port = port; }
  public final void setUsername(String username) { this.username = username; }
  public final void setPassword(String password) { this.password = password; }
  public final void setFromAddress(String fromAddress) { this.fromAddress = fromAddress;  }
  public final void setToAddress(String toAddress) { this.toAddress = toAddress; }
  public final void setSubject(String subject) { this.subject = subject;  }

  /**
   * Returns the subject, so a component that renders this object through toString shows it; the
   * result is null until setSubject runs.
   */
  @Override
  public final String toString() { return subject; }
}
