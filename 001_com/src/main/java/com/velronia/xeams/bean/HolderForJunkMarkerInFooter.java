/*
 * Holds the settings for the footer added to junk-tagged mail: a host, a message text and an
 * on/off flag. The getters fill in defaults lazily.
 */
package com.velronia.xeams.bean;

import app.profile.ProductInfo;

import com.velronia.commons.fileupload.HostNameResolver;

public class HolderForJunkMarkerInFooter {
 
	private String footerHost;
	private String footerMessage;
	private boolean useFooter;
	
	public String getFooterHost() {
		// A null or whitespace-only host is replaced by the resolved host name and stored. Later
		// calls reuse it until a setter blanks the value again.
		if ( footerHost == null || footerHost.trim().length() == 0) footerHost = HostNameResolver.getHostName();
		return footerHost;
	}
	
	public String getFooterMessage() {
		if ( footerMessage == null || footerMessage.trim().length() == 0) {
			// The default text uses CRLF line ends and keeps the #ACTUAL_LINK# token as is, since
			// nothing in this class substitutes it.
			footerMessage = "-------------------------------------------------------------\r\n" +
			"This email was processed through " + ProductInfo.getProductName() +
			" to filter junk messages.\r\n" +
			"If you feel this message has been tagged incorrectly, you can\r\n" +
			"change its category by clicking the link below. \r\n" +
			"#ACTUAL_LINK#\r\n" + 
			"-------------------------------------------------------------\r\n";
		}
		return footerMessage;
	}

	public boolean isUseFooter() {
		return useFooter;
	}

	public void setFooterHost(String footerHost) {
		this.footerHost = footerHost;
	}

	public void setFooterMessage(String footerMessage) {
		this.footerMessage = footerMessage;
	}

	public void setUseFooter(boolean useFooter) {
		this.useFooter = useFooter;
	}

}
