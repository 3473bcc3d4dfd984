package com.velronia.xeams.bean;

import com.velronia.commons.util.HostInfo;
import com.velronia.xeams.util.SMFrontResourceHandler;

/*
 *  Holds the settings of the footer that may be appended to messages classified as junk:
 *  whether the footer is used, its text and the host used in its link.
 */
public class HolderForJunkMarkerInFooter {
	private boolean useFooter;
	private String footerMessage;
	private String footerHost;
	
	
	public String getFooterHost() {
		if (footerHost == null || footerHost.trim().length() == 0){
			footerHost = HostInfo.getFirstLocalIP();
		}
		return footerHost;
	}
	public String getFooterMessage() {
		if (footerMessage == null || footerMessage.trim().length() == 0){
			footerMessage = "-------------------------------------------------------------\r\n"+ 
					"This email was processed through "+ SMFrontResourceHandler.getProductName() +" to filter junk messages.\r\n" +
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
