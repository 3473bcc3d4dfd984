/*
 * Combines byte codes for per-message actions, int codes for three classifications, and read
 * access to the junk marker footer settings.
 */
package com.velronia.xeams.bean;

/**
 * Email action constants and the junk marker footer settings
 */
public interface MaxEmailActions  {
	
	public static final byte 
		MESA_DO_NOTHING 											= 0, 
		MESA_REJECT 												= 1, 
		MESA_BYPASS_RULES 											= 2;
		public static final int
			SPAM 													= 0,
			GOOD 													= 1,
			POSSIBLE_SPAM 											= 2;
	
	public boolean isJunkMarkerFooterEnabled ();
	public String getJunkMarkerFooterHost ();
	public String getJunkMarkerFooterMessage ();

}
