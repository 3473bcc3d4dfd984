/*
 * Read-only access to a country filter's name, code, origin, score and all-IP flag.
 */
package com.velronia.xeams.bean;

public interface CountryFilterBean {

	public String getCountry();
	public String getCountryCode();
	public int getOrigin();
	public int getScore();
	public boolean isAllIP();
	
}
