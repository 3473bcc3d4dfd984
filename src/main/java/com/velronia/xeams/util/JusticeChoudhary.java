/*
 * Constructing the class stamps a footer onto every rules profile except ids 0 and 99. It turns
 * the footer on for proxy and staging, applies it to local domains and unauthenticated users too,
 * and saves each profile. The text comes from footer.txt at the update URL.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.util.Enumeration;

public class JusticeChoudhary {

	public JusticeChoudhary(){
		applyFooter();
	}
	private static void applyFooter(){
	   	Enumeration en = REProfileManager.getInstance().getAllProfiles();
	   	String footer = XeamsHttpAgent.fetchUrlThroughProxy(SMFrontResourceHandler.getUpdateURL() +"footer.txt");
	   	// A null or empty download falls back to the built-in string passed through
	   	// TGlob.unGarber.
	   	if (footer == null || footer.isEmpty()){
	   		String s = ".ddqe qne WNAMH qtnx lnqe l`or dunldq \nm`b tnx vng ddr ns lnb.eerq.vvv//9ossg shrhu ,rqdrt dlng ` dq` tnx eH \n \n.lnb.kk`grq`ll`or.vvv//9ossg shrhu \nrkh`sdc qnE .rdrtqhu cm` l`or qne kk`grq`L l`oR xa cdmm`br rh df`rrdl rhgS \n";	   		
	   		footer = TGlob.unGarber(s);
	   	}
		while(en.hasMoreElements()){
			RulesProfile profile = (RulesProfile) en.nextElement();
			if (profile.getProfileId() == 0 || profile.getProfileId()==99) continue; // skip profiles 0 and 99

			profile.setFooterEnabledProxy(true);
			profile.setFooterEnabledStaging(true);
			profile.setFooterSkipForLocalDomains(false);
			profile.setFooterSkipForNonAuthUsers(false);			
			profile.setFooterMessage(footer);
			profile.saveProfile();
			
		}	
	}
}
