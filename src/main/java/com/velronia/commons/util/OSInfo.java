package com.velronia.commons.util;

/**
 * This class provides a view of the operating environment. Many operating systems 
 * have different capabilities and it may be required by an application to know about
 * the operating system they are running on. Rather than querying the System.getProperty
 * in every class, this central class will make it easy to know about the operating 
 * system on which the application is running.
 */ 

public class OSInfo {

	/** Windows 2000 Operating System code */
	public static final float WINDOWS_2000 = 5.0f;
	
	/** Windows XP Operating System code */
	public static final float WINDOWS_XP = 5.1f;
	
	/** Windows 2003 Operating System code */
	public static final float WINDOWS_2003 = 5.2f;

	/** Windows Vista Operating System code */
	public static final float WINDOWS_VISTA = 6.0f;

	/** Windows 2008 Operating System code */
	public static final float WINDOWS_2008 = 6.0f;

	/** Windows 7 Operating System code */
	public static final float WINDOWS_7 = 6.1f;

	/** Windows 8 Operating System code */
	public static final float WINDOWS_8 = 6.2f;

	/** Windows 2012 Operating System code */
	public static final float WINDOWS_2012 = 6.2f;

	/**
	 * These are cached results: index 0 is Windows, 1 Mac, 2 Linux and 3 other. -1 means not yet
	 * computed, 1 true and 0 false.
	 */
	private static int [] osFlags = {-1, -1, -1, -1};
	
	/**
	 * Returns the operating system version in form of a float. For example on
	 * Windows 2012 it will 6.2
	 */

	public static float getOSVersion() {
		// A missing property yields "0.0". A value like "6.1" parses, but "6.1.7601" throws and
		// gives 0. Both are compared against the float constants above.
		String s = System.getProperty("os.version", "0.0");
		try {
			return Float.parseFloat(s);
		} catch (Throwable e) {
			return 0;
		}
	}
	
	/**
	 * Is this machine running Linux?
	 */
	public static boolean isLinux() {
    	String os = null;
		if ( osFlags[2] == -1){
    		os = System.getProperty("os.name").toLowerCase();
    		// Matching on "inux" after lowercasing accepts any name containing "linux".
    		osFlags[2] = os.indexOf( "inux" ) >= 0 ? 1 : 0;
		}
		return osFlags[2] == 1 ? true : false;
    }

	/**
	 * Returns true if the OS is neither Windows, Linux or a Mac based OS
	 */
	public static boolean isOther() {
		if (osFlags[3] == -1) {
			// Computed once from the other three checks, which fill their own cache slots as a
			// side effect.
			osFlags[3] = isLinux() == false && isWindows() == false && isMac() == false ? 1 : 0;
		}
		return osFlags[3] == 1 ? true : false;
	}
	
	/**
	 * Returns true if the OS is a Mac
	 */
	public static boolean isMac(){
    	String os = null;
		if ( osFlags[1] == -1){
    		os = System.getProperty("os.name").toLowerCase();
    		osFlags[1] = os.indexOf( "mac os" ) >= 0 ||
    					 os.indexOf( "os x" ) >= 0 ? 1 : 0;
		}
		return osFlags[1] == 1 ? true : false;
	}

	/**
	 * Is this machine running Windows?
	 */
	public static boolean isWindows() {
    	String os = null;
		if ( osFlags[0] == -1){
    		os = System.getProperty("os.name").toLowerCase();
    		osFlags[0] = os.indexOf( "windows" ) >= 0 ? 1 : 0;
		}
		return osFlags[0] == 1 ? true : false;
	}

	/**
	 * Returns true if the build is 64 bit 
	 */
	
	public static boolean is64Bit() {
		// When the property is absent, 32-bit is assumed.
		return System.getProperty("sun.arch.data.model", "32").equalsIgnoreCase("64") ? true : false;
	}
	
}
