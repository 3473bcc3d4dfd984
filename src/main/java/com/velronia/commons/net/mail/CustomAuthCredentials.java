/*
 * Holds mail server login settings carried in an X-SMCustomAuth header: user, password, domain,
 * port, and SSL and STARTTLS flags. The parsing constructor reads that header from an
 * EmailBodyBytes and splits it on a separator taken from a system property, with ||| as the
 * default. toString and toHeader write the same six fields back in the same order with the same
 * separator. valid becomes true only after a complete parse or through markValid, and the setters
 * never change it.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public final class CustomAuthCredentials {

	public String user;
	private String domain;
	private int port;
	private String password;
	private boolean ssl;
	private boolean startTls;
	
	private boolean valid;
	private String separator;
	
	/**
	 * In this case, the Object remains invalid
	 */
	public CustomAuthCredentials() {
		// Fields stay null or zero here.
		separator = System.getProperty("velronia.custom.cred.term", "|||");
		valid=false;
	}

	public CustomAuthCredentials(EmailBodyBytes ebb) {

		separator = System.getProperty("velronia.custom.cred.term", "|||");
		
		String messageHeader = ebb.getMessageHeader();
		
		try {
			InternetHeaders hdr = new InternetHeaders(TGlob.strToInputStream(messageHeader));
			// Repeated X-SMCustomAuth headers are joined with |||. With the default separator,
			// their fields become later tokens.
			String credValue = hdr.getHeader("X-SMCustomAuth", "|||");
			if (credValue == null){
				valid = false;
				return;
			}
			TokenHolder th = new TokenHolder(credValue.trim(), separator, true);
			// Fewer than six tokens leaves the object invalid, and any tokens after the sixth are
			// ignored.
			if (th.getTokenCount() < 6){
				valid = false;
				return;
			}
			// user, password, dom, port, ssl, starttls
	
			user = th.getTokenAt(0);
			password = th.getTokenAt(1);
			domain = th.getTokenAt(2);
			// A non-numeric port throws before valid is set. user and password are already filled
			// in, but the object stays invalid.
			port = Integer.parseInt(th.getTokenAt(3));
			// Only the exact token 1 counts as true, so values like true or yes read as false.
			ssl = th.getTokenAt(4).equals("1");
			startTls = th.getTokenAt(5).equals("1");
			valid = true;
			
		} catch (MessagingException e) {
			valid = false; // Indeed it is already false. 
		} catch (NumberFormatException e) {
			valid = false;
		}
	}

	public final String toHeader(){
		return "X-SMCustomAuth: " + toString();	
	}
	
	public final String getDomain() {
		return domain;
	}

	public final int getPort() {
		return port;
	}

	public final String getPassword() {
		return password;
	}

	public final boolean isSsl() {
		return ssl;
	}

	public final boolean isStartTls() {
		return startTls;
	}

	public final boolean isValid() {
		return valid;
	}

	public final void setDomain(String domain) {
		this.domain = domain;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public final void setStartTls(boolean startTls) {
		this.startTls = startTls;
	}

    /**
     * WARNING: Incorrect use of this function can cause problems. Please be sure
     * what are you doing.
     * @param valid The valid to set.
     */
    public final void markValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public final String toString(){
		// Flags are written as 1 or 0 so the parsing constructor reads them back unchanged. Null
		// fields print as the word null.
		return user+separator+password+separator+domain+separator+port+separator+(ssl?"1":"0")+separator+(startTls?"1":"0");		
	}
}
