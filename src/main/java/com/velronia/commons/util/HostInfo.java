package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.NetworkCalculator;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 
 * This class is meant to abstract information of the host computer
 * 
 */
public class HostInfo {

	/**
	 * Get local IP addresses, that we can find on the machine
	 * 
	 * @return An array of IP addresses or null in case of error
	 */
	public static String[] getAllLocalIPs() {
		// No filtering is applied, so loopback, down and point-to-point interfaces are included,
		// along with both address families.
		return getAllLocalIPs(false, false, false, 0);
	}
	
	
	/**
	 * This method will retrieve all the local IP address installed on this
	 * machine. Optional parameters may be passed in to filter some.
	 * 
	 * @param ignoreLoopback
	 * @param ignoreDown
	 * @param ignorePointToPoint
	 * @param addressFamily  1 = ipv4address, 2 = ipv6address, otherwise it has no effect
	 * @return List of IP addresses or null
	 */
	public static String[] getAllLocalIPs(boolean ignoreLoopback, boolean ignoreDown, boolean ignorePointToPoint, int addressFamily) {
		NetworkInterface iterface = null;
		Enumeration<?> nicEnum = null;
		List<String> list = new ArrayList<String>(10) ;
		Enumeration<?> ipaddressEnum = null;
		// toArray fills this array when the list has exactly one entry. When nothing qualifies,
		// the result is this one-element array holding null, not an empty array.
		String resultStrAry[] = new String[1] ;
		InetAddress ipaddress = null;

		try {

			nicEnum = NetworkInterface.getNetworkInterfaces();
			while (nicEnum.hasMoreElements()) {
				iterface = (NetworkInterface) nicEnum.nextElement();
				
				ipaddressEnum = iterface.getInetAddresses();
				
				// Each flag only decides whether a matching interface is skipped. The property
				// queries run either way, and a SocketException from any interface makes the whole
				// call return null, not a partial list.
				if (iterface.isLoopback()) {
					if (ignoreLoopback) continue;
				}
				if ( !iterface.isUp() ) {
					if (ignoreDown) continue;
				}
				if ( iterface.isPointToPoint() ) {
					if (ignorePointToPoint ) continue;
				}
				

				while (ipaddressEnum.hasMoreElements()) {

					ipaddress = (InetAddress) ipaddressEnum.nextElement();
					
					// 1 keeps only IPv4 and 2 keeps only IPv6. Any other value keeps every
					// address.
					if ( addressFamily == 1) { // ipv4 address
						
						if ( ipaddress instanceof Inet4Address ) {
							list.add(ipaddress.getHostAddress() );
						}
						
					}
					else if ( addressFamily == 2) { // ipv6 address
						
						if ( ipaddress instanceof Inet6Address) {
							list.add(ipaddress.getHostAddress() );
						}
						
					}
					
					else { // any ip address
						list.add(ipaddress.getHostAddress() );
					}

				}

			}

			
			return  list.toArray( resultStrAry );

		} catch (SocketException e) {
			return null ;
		}

	}

	/**
	 * This method is used when attempting to retrieve the default gateway
	 */
	public static List getDefaultGateway() {

		// Linux and macOS share the netstat parser. Any other OS gets an empty list, never null.
		if (OSInfo.isWindows()) return getGatewayViaIpconfig();
		if (OSInfo.isLinux()) return getGatewayViaNetstat();
		if (OSInfo.isMac()) return getGatewayViaNetstat();

		return new ArrayList(1);
	}
	
	
	private static List getGatewayViaNetstat() {
		
		ProcessStarter starter = new ProcessStarter();
		StringBuffer returnDataBuffer = new StringBuffer();
		int result = -1;
		List list = null;
		
		// netstat -rn
		String args[] = new String[2] ;
		args[0] = "netstat" ;
		args[1] = "-rn" ;

		result = starter.quickCommand ( args, returnDataBuffer, null ) ;
		// A negative result or empty output yields an empty list.
		if ( result < 0 || returnDataBuffer.length() == 0 ) return new ArrayList(1) ;
		
		list  = new ArrayList();
		LineNumberReader lnr = new LineNumberReader( new StringReader ( returnDataBuffer.toString() ) ) ;
		
		String line = "";
		
		//  0.0.0.0         0.0.0.0         10.0.2.2        10.0.2.15       00000106
		//  0.0.0.0   		0.0.0.0   		192.168.0.1     192.168.0.30    00000106
		
		try { 
			while ((line = lnr.readLine()) != null) {
				if (line.toLowerCase().indexOf("default") >= 0 || line.indexOf("0.0.0.0") >= 0) {
					TokenHolder holder = new TokenHolder( line," ") ;
					if (TGlob.isValidIP(holder.getTokenAt(1))) {
						
						if ( !holder.getTokenAt(1).equals("0.0.0.0") )
							list.add(holder.getTokenAt(1) ) ;
					}
				}
				
			}
		} catch ( Exception e ) {
			LoggingFW.log( Level.ERROR_INT, "HostInfo", "Unable to extract default gateway on Windows. " + e.getMessage() ) ;
		}
		return list ;
	}
	
	
	private static List getGatewayViaIpconfig() {
		
		ProcessStarter starter = new ProcessStarter();
		StringBuffer returnDataBuffer = new StringBuffer();
		int result = -1;
		List list = null;
		
		result = starter.quickCommand("ipconfig", returnDataBuffer, null);
		if ( result < 0 || returnDataBuffer.length() == 0 ) return new ArrayList(1) ;
		
		list  = new ArrayList();
		LineNumberReader lnr = new LineNumberReader( new StringReader ( returnDataBuffer.toString() ) ) ;
		
		String line = "" ;
		
		try {
			while ( (line = lnr.readLine() ) != null ) {
				// Only the first colon splits label from value, so the colons inside an IPv6
				// gateway stay intact. An adapter with no gateway adds an empty string.
				if ( line.toLowerCase().indexOf("default gateway") >= 0 ) {
					int idx = line.indexOf(':') ;
					if ( idx > 0 ) { 
						list.add ( line.substring( idx + 1 ).trim() ) ;
					}
				}
			}
		} catch ( Exception e ) {
			LoggingFW.log( Level.ERROR_INT, "HostInfo", "Unable to extract default gateway on Windows. " + e.getMessage() ) ;
		}
		
		return list ;
	}
	
	
	/**
	 * This method is used to return the first IP we find, on any network
	 * interface, eth, mnic, etc
	 */
	public static String getFirstLocalIP() {
		String allLocals[] =  getAllLocalIPs(true, true, true, 1) ;
		if (allLocals == null ) return "127.0.0.1";
		for ( int i = 0 ; i < allLocals.length; i++ ) {
			if (TGlob.isValidIP ( allLocals[i] ) ) return allLocals[i]; 
		}
		return "127.0.0.1";
		
		
	}

    /**
     * Returns the upper case MAC address of the first NIC found that matches the 
     * criteria: Not loopback, not point to point, up, not virtual.
     *
     * @return MAC Address of the NIC
     */
	public static String getFirstNIC(){
		// Returns an empty string when no interface passes the filters or when enumeration fails.
		// Otherwise the first match in enumeration order wins.
		NetworkInterface netInterface = null;
		Enumeration<?> enumInterfaces = null;
		byte[] macAddresses = null ;
		String macAddress = "";
		
		try{
			enumInterfaces = NetworkInterface.getNetworkInterfaces();
			
			while (enumInterfaces.hasMoreElements()) {
				netInterface = (NetworkInterface) enumInterfaces.nextElement();
				
				// skip conditions
				if ( netInterface.isLoopback() ) {
					LoggingFW.log( Level.DEBUG_INT, "HostInfo", "Skipping " + netInterface.getName() + " - Loopback" );
					continue;
				}

				if ( netInterface.isPointToPoint() ) {
					LoggingFW.log( Level.DEBUG_INT, "HostInfo", "Skipping " + netInterface.getName() + " - PointToPoint" );
					continue;
				}

				if ( !netInterface.isUp() ) {
					LoggingFW.log( Level.DEBUG_INT, "HostInfo", "Skipping " + netInterface.getName() + " - Not UP" );
					continue;
				}

				if ( netInterface.isVirtual() ){
					LoggingFW.log( Level.DEBUG_INT, "HostInfo", "Skipping " + netInterface.getName() + " - Virtual" );
					continue;
				}
				
				// get the first nic that passed the filter
				macAddresses = netInterface.getHardwareAddress();

				// Interfaces without a hardware address are passed over, and the search continues.
				if ( macAddresses != null ) {
					macAddress = DigestUtils.bytesToHexString ( macAddresses ) ;
					break;
				}
			}
		}catch(SocketException e){
			LoggingFW.log( Level.ERROR_INT, "HostInfo", e.getMessage() );
		}
		return macAddress.toUpperCase() ;
	}

	

	/**
	 * Get the computer name
	 * @return
	 */
	public static String getLocalHostName() {
		return getLocalHostName(false) ;
	}
	
	
	
	/**
	 * Get the computer name
	 * @return String
	 */
	public static String getLocalHostName(boolean shouldLog) {
		try {
			return InetAddress.getLocalHost().getHostName() ;
		}
		catch ( Exception e ) {
			// Any failure yields an empty string, and it is logged only when shouldLog is true.
			if (shouldLog) {
				LoggingFW.log( Level.ERROR_INT, "HostInfo", "Unable to get retrieve machine's host name from the OS. " + e.getMessage() ) ;
			}
			
		}
		return "";
		
	}

	
	/**
	 * This method retrieves the loopback address. In other words, IP address
	 * that belong to 127.0.0.1. If that fails (should not), null is returned.
	 */
	public static InetAddress getLoopbackAddress() 
	{
		try {
			return InetAddress.getByName("127.0.0.1");
		}
		catch ( UnknownHostException e ) {
			// Returns null only if this literal address cannot be resolved.
			LoggingFW.log( Level.ERROR_INT, "HostInfo", "Wierd - Loopbackup IP 127.0.0.1 cannot be resolved. " + e.getMessage() ) ;
		}
		
        return null ;


	}
	
	
	/**
     * Returns the NIC that user had previously selected, or of the first NIC found that matches the 
     * criteria: Not loopback, not point to point, up, not virtual.
     *
   	 * @param macIDToReturn MAC ID to return
     * @return MAC Address of the NIC
     */
	public static String getPreferredNIC( String macIDToReturn ){
		
		// A null or blank preference falls back to the first filtered NIC.
		if (macIDToReturn == null || macIDToReturn.trim().length() == 0 ) {
			return getFirstNIC();
		}
		
		NetworkInterface netInterface = null;
		Enumeration<?> enumInterfaces = null;
		byte[] macAddresses = null ;
		String macAddress = "";
		
		try { 
			enumInterfaces = NetworkInterface.getNetworkInterfaces();
			
			
			while (enumInterfaces.hasMoreElements()) {
				netInterface = (NetworkInterface) enumInterfaces.nextElement();
				
				// Unlike getFirstNIC, every interface is compared here, including loopback, down
				// and virtual ones. The match ignores case, but the stored value must use the same
				// form bytesToHexString produces.
				macAddresses = netInterface.getHardwareAddress();

				if ( macAddresses != null ) {
					macAddress = DigestUtils.bytesToHexString ( macAddresses ) ;
					
					// If we found the MAC ID that we were looking for, then return immediately
					if ( macAddress.equalsIgnoreCase( macIDToReturn)  ){ 
						return macAddress.toUpperCase()   ;
					}
				}
			}
		}catch(SocketException e){
			LoggingFW.log( Level.ERROR_INT, "HostInfo", e.getMessage() );
		}

		// Now get the first one. We were not able to find a matching one upstairs
		return getFirstNIC() ;
	}
	

	/**
	 * This method will get all Subnet Mask for all IP adapters. Excluded is
	 * is loopback since we are not interested in that. 
	 */
	public static List getSubnetMask(){
		List subnetMaskList = new ArrayList();
		NetworkInterface iface = null;
		Enumeration<?> nicEnum;
		List iaddresses;
		InterfaceAddress iaddress;
		InterfaceAddress _ifaddress[];
		int interfaceAddressLen;
		NetworkCalculator calc = null;
		short networkPreLen ;
		String subnetMask ;

		try { 
			
			nicEnum = NetworkInterface.getNetworkInterfaces(); 
   		
			while (nicEnum.hasMoreElements()) {
				iface = (NetworkInterface) nicEnum.nextElement();
				iaddresses = iface.getInterfaceAddresses();

				interfaceAddressLen = iaddresses.size();
				_ifaddress = new InterfaceAddress[interfaceAddressLen];
				iaddresses.toArray(_ifaddress);

				for (int a = 0; a < interfaceAddressLen; a++) {
					iaddress = _ifaddress[a];
				
					// Loopback is skipped per address, not per interface.
					if (iaddress.getAddress().isLoopbackAddress() ) continue ;	
					// loopback and invalid subnet mask 0.0.0.0 is not needed
    			
					networkPreLen = iaddress.getNetworkPrefixLength();

					calc = new NetworkCalculator();
					
					subnetMask = calc.getNetMask(networkPreLen).trim();
					if (TGlob.isValidIP(subnetMask) && !subnetMask.equals("0.0.0.0")) {
						subnetMaskList.add(calc.getNetMask(networkPreLen));
					}
				
				}

			}
		}
		catch ( Exception e ) {
			// Any exception ends the scan, and the masks collected so far are still returned.
			LoggingFW.log( Level.ERROR_INT, "HostInfo", "Unable to compute subnet mask. " + e.getMessage() );
		}
		return subnetMaskList;


	}


	/**
	 * This method takes in a IP address as parameter and returns it as a number
	 */
	public static long ip2Long(String ip) {
		
		long ip2Long = 0;

		TokenHolder holder = new TokenHolder ( ip, "." ) ;

		ip2Long = 	Long.parseLong( holder.getTokenAt(0) ) * 16777216L  +
					Long.parseLong( holder.getTokenAt(1) ) * 65536L  +
					Long.parseLong( holder.getTokenAt(2) ) * 256L + 
					Long.parseLong( holder.getTokenAt(3));
		return ip2Long;
	}


	/**
	 * This method determines if the address is on LAN (10.x.x.x, 172.16.x.x - 172.31.x.x, 192.168.x.x)
	 */
	public static boolean isIPOnLAN ( String ip ) {
		if (ip == null || ip.trim().length() == 0 ) return false ;

		// These prefix checks return before any parsing, so 10.x and 192.168.x addresses never
		// reach ip2Long.
		if (ip.startsWith("10.") )  return true ;
		if (ip.startsWith("192.168.") )  return true ;

		long startIP = ip2Long("172.16.0.0");
		long endIP = ip2Long("172.31.255.255");
		long ipToCheck;
		try {
			ipToCheck = ip2Long(ip);
		} catch ( RuntimeException e ) {
			return false;
		}

		// The range is 2886729728 to 2887778303, both ends inclusive.
		if (startIP <= ipToCheck && endIP >= ipToCheck)
			return true;
		else
			return false;
	}



	/**
	 * This method determines if the passed in ip address is a valid IP address that
	 * is installed on this host machine.
	 * 
	 * @param ip
	 * @return
	 */
	public static boolean isValidLocalIP(String ip) {
		if (ip == null || ip.trim().length() <= 0 ) return false;
		// Loopback is accepted without enumerating interfaces. Other addresses must equal
		// getHostAddress() text exactly.
		if (ip.equals ( "127.0.0.1" ) || ip.startsWith( "0:0:0:0:0:0:0:1" )) return true ; // loopback ipv4/ipv6 address is valid
		String[] localAddresses = getAllLocalIPs();
		if (localAddresses == null) return false ;
		for (int i = 0; i < localAddresses.length; i++) {
			if (localAddresses[i].equals(ip)) return true ;
		}
		return false;
	}



	public static void main(String[] args) {
		getAllLocalIPs() ;
	}



	/**
	 * This method prints an HTML option list of the local IP addresses
	 */
	public static String printOptionList(String ipToSelect) {
		return printOptionList(ipToSelect, true);
	}

	/**
	 * This method prints an HTML option list of the local IP addresses
	 */
	public static String printOptionList(String ipToSelect, boolean showAllUnassigned ) {

		String[] allLocalIPs = getAllLocalIPs();
		StringBuffer out = new StringBuffer(512);
		boolean selectedIPFound = false;

		if ( showAllUnassigned ){
			// A blank selection marks "All Unassigned" as selected with an empty value. Otherwise
			// its value is the literal text "All Unassigned".
			if ( ipToSelect == null || ipToSelect.trim().length() == 0 ) {
				out.append("<option value=\"\" selected>All Unassigned</option>\r\n");
				selectedIPFound = true;
			}
			else out.append("<option value=\"All Unassigned\">All Unassigned</option>\r\n");
		}

		if (allLocalIPs != null) {
			for (int i = 0; i < allLocalIPs.length; i++) {
				if (ipToSelect != null && allLocalIPs[i].equals(ipToSelect)) {
					out.append("<option value=\"").append( allLocalIPs[i] ).append("\" selected>").append(allLocalIPs[i] ).append("</option>\r\n");
					selectedIPFound = true;
				}
				else out.append("<option value=\"").append( allLocalIPs[i] ).append("\" >").append( allLocalIPs[i] ).append("</option>\r\n");
			}
		}

		// If the IP address to select is not in the list, make sure to select the non-existent
		// address.
		if ( !selectedIPFound && ipToSelect != null ) {
			out.append("<option value=\"").append( ipToSelect ).append("\" selected>").append( ipToSelect ).append("</option>\r\n");
		}
		
		return out.toString() ;
	}
}
