/*
 * Decides whether a URL points at one of a fixed list of in-house host names, held by a single
 * shared instance.
 */
package com.velronia.xeams.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class InhouseDomains {
	
	private static InhouseDomains instance = null;
	private List domains = new ArrayList();
	
	private InhouseDomains () {
		domains.add("vendor.example");				
		domains.add("www.vendor.example");
		domains.add("www.product.example");
		domains.add("product.example");
		domains.add("web.vendor.example");
	}

	public static InhouseDomains getInstance(){
		if (instance == null){
			instance = new InhouseDomains();
		}
		return instance;		
	}

	public boolean isInhouse(String urlStr) {
		URL url;
		try {
			url = new URL(urlStr);
			String host = url.getHost();
			if (host == null) return false;
			host = host.toLowerCase();
			// The lowercased host must equal a list entry exactly, so an unlisted subdomain
			// returns false; malformed URLs also return false.
			if (!domains.contains(host)) return false;			
		} catch (MalformedURLException e) {			
			return false;
		}
		return true;
	}
}
