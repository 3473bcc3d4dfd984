package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;

import java.util.StringTokenizer;

/**
 *
 * An IP Address is in the form of a.b.c.d which each letter representing a byte.
*/
public class NetworkCalculator
{
	/**
	 * <b>[Technical Note]</b><br>
	 *
	 * This method takes in a string that represents the 32-bit IP address in the binary form
	 * e.g. "10101010111100001111111110101010" and returns it as human readable string e.g. 170.240.255.170
	 *
	* @param s	a non-null 32-character string containing only zeros or ones
	* @return 	a non-null human readable string of the form a.b.c.d
	*
	*/

	public String binaryToIP( String s )
	{
		if ( s == null || s.length() != 32 )
		{
			return "0.0.0.0";
		}

		StringBuffer sb = new StringBuffer( 20 );

		// Each 8-character slice is one octet read in base 2, so "10101010" becomes 170.
		sb.append( Integer.parseInt( s.substring( 0, 8), 2 )).append(".").append(
				Integer.parseInt( s.substring( 8, 16),2 )).append(".").append(
				Integer.parseInt( s.substring( 16, 24),2 )).append(".").append(
				Integer.parseInt( s.substring( 24, 32),2 ));

		return sb.toString();
	}

	/**
	 * This method returns the actual network address that falls in the given subnet.
	 * <br>For example, if we have an address 192.168.100.138 and a subnet of 255.255.255.248
	 * then the network address that this IP resides in is 192.168.100.136.
	 */
	private String applyMask( String address, String mask )
	{
		try
		{
    		long addrlong = ip2long( address );		// Convert IP adress to long
    		long netmasklong = ip2long( mask );	// Convert netmask to long

            // AND keeps only the network bits: 138 is 10001010, 248 is 11111000, and their AND is
            // 10001000, which is 136.
            long network = addrlong & netmasklong;        // First address in the network

            return long2ip( network );
		}
		catch( InvalidInputException ex )
    	{
    		// Error
    		return "0.0.0.0";
		}
	}

	/**
	 * Returns the broadcastAddress of the network in which this address resides
	 *
	 * <br>The broadcast address is <b>the last</b> IP on the network.  For instance, if this object represents
	 * the IP 192.168.100.138 and the subnet is 255.255.255.248, then the broadcast address for this
	 * object is 192.168.100.143
	 */
    public String getBroadCastAddress( String address, int prefix )
    {
    	try
    	{
    		long addrlong = ip2long( address );		// Convert IP adress to long
    		long netmasklong = getNetMaskAsLong( prefix );	// Get netmask

            // last address in the network
            long broadcast = addrlong | complement32( netmasklong );

    		// Setting every host bit gives the broadcast address: for /29 the complement is 7, and
    		// 138 | 7 = 143. A prefix outside 1..32 gives mask 0, so the result is
    		// 255.255.255.255.
    		return long2ip( broadcast );
    	}
    	catch( Exception ex )
    	{
    		return "0.0.0.0";
    	}
    }

	/**
	 * Returns the first IP Address on this network.  For example, if this object represents
	 * the IP 192.168.100.138 and the subnet is 255.255.255.248, then the first host for this
	 * object is 192.168.100.137
	 */
    public String getFirstHost( String address, int prefix )
    	{
    	// A /32 holds one address, so it is returned as given without being parsed.
    	if ( prefix == 32 )
    		return address;

    	try
    	{
    		long addrlong = ip2long( address );		// Convert IP adress to long
    		long netmasklong = getNetMaskAsLong( prefix );	// Get netmask

    		// First address in the network
            return long2ip( (addrlong & netmasklong) + 1 );
    	}
    	catch( InvalidInputException ex )
		{
    		return "0.0.0.0";
		}
    }

	/**
	 * Returns the bitwise complement of the low 32 bits of x.
	 * For example, 0x000000FF becomes 0xFFFFFF00.
	 */
	private static long complement32( long x )
		{
			// Java's ~ flips all 64 bits. The mask keeps only the low 32, so the result stays a
			// non-negative value in IPv4 range.
			return (~x) & 0xFFFFFFFFL ;
	}

	/**
	 * Returns the inverted Address.  For example, 255.255.255.0 will become 0.0.0.255
	 */
	private String invertAddress( String address )
	{
		try
		{
			return long2ip( complement32( ip2long( address ) ) );
		}
		catch( InvalidInputException ex )
		{
			// Error
			return "";
		}
	}

	/**
	 * Returns the last IP Address on this network, the one just before the broadcast address.
	 * For example, if this address is 192.168.100.0 and the subnet's prefix is /28 then
	 * this method returns 192.168.100.14
	 */
	public String getLastHost( String address, int prefix )
	{
		if ( prefix == 32 )
			return address;

		try
		{
			long addrlong = ip2long( address );			// Convert IP adress to long
			long netmasklong = getNetMaskAsLong( prefix );		// Get netmask

			// last address in the network
			long lastHost = (addrlong | complement32( netmasklong ))-1;

			return long2ip( lastHost );
		}
   	catch( InvalidInputException ex )
		{
   		return "0.0.0.0";
		}
	}


	/**
	 * Returns the net mask associated with this prefix.  For instance, if prefix is 22
	 * then this method returns 255.255.252.0
	 */
	public String getNetMask( int prefix )
	{
		return long2ip( getNetMaskAsLong( prefix ));
	}

	/**
	 * Returns the net mask associated with this prefix as a long, or 0 for a prefix
	 * outside 1..32.  For instance, if prefix is 22 then the mask is 255.255.252.0
	 */
	public long getNetMaskAsLong( int prefix )
    	{
		if ( prefix > 32 || prefix <= 0 )
			return 0;

		// For prefix 22 the shift is 10: 0xFFFFFFFF << 10 is 0x3FFFFFFFC00, and masking to 32 bits
		// gives 0xFFFFFC00, which is 255.255.252.0.
		long x = 0xFFFFFFFFL <<(32-prefix);
		x = x & 0xFFFFFFFFL ;
		return x;
    }

	/**
	 * Returns the network number associated with this address and Netmask.  For instance,
	 * if this address is 192.168.32.100 and the netmask is 255.255.255.0 then the
	 * network is 192.168.32.0
	 */
	public String getNetworkAddress( String address, int prefix )
	{
		return applyMask( address, getNetMask( prefix ) );
	}

	/**
	 * Returns the total number of hosts in this network
	 */
	public long getTotalHostCount( String address, int prefix )
    	{
    	String first = getFirstHost( address, prefix );
    	String last = getLastHost( address, prefix );

	   	try
	   	{
	    	long firstNumber = ip2long( first );
	    	long lastNumber = ip2long( last );

	    	// The count includes both ends: for /28, .1 through .14 gives 14, and for /32 first
	    	// equals last, giving 1.
	    	return lastNumber - firstNumber + 1;
	   	}
	   	catch( InvalidInputException ex )
	    	{
	    	}

	   	return 0;
    }

	public String getWildcard( int netmaskLen )
	{
		// A length outside 1..32 returns a message string rather than throwing; /24 yields
		// 0.0.0.255.
		if ( netmaskLen > 32 || netmaskLen <= 0 )
			return netmaskLen + " is an invalid Netmask";

		return invertAddress( getNetMask( netmaskLen ) );
	}

    /**
	 * <b>[Technical Note]</b><br>
	 *
	 * Converts an IP address to its binary form (string of <tt>1</tt> and <tt>0</tt>).
	 * <br>For example, the IP address <tt>192.168.0.255</tt> will be converted to 
     * <tt>11000000101010000000000011111111</tt> or 
     * <tt>11000000.10101000.00000000.11111111</tt> if seperator is passed in.
	 *
     * <p>The implementation of this method requires <code>java.util.StringTokenizer.</code>
     * 
     * @param sep	separator
     * 
	 * @return 	a non-null 32-character string containing only 1s and 0s.
	 * See the notes above.
	 *
	 * @exception InvalidInputException	when the input is not an IPv4 address
	 */
	public String ip2BinaryString( String ip, String sep ) throws InvalidInputException
    {
	    if ( ip == null || ip.length() == 0 )
	    	throw new InvalidInputException( "Input is not a valid IP address" );
	    
	    // StringTokenizer merges adjacent dots, so empty octets are not counted as tokens.
	    StringTokenizer st = new StringTokenizer( ip, ".");
	    if ( st.countTokens() != 4 )
	    	throw new InvalidInputException("Input is not a valid IP address");
	    
	    String rc = "";
	    
	    try
	    {
	    	// Loop through the 4 tokens
		    for ( int i=0; i<4; i++ )
		    {
		    	// A non-numeric token throws here and is rethrown below as InvalidInputException.
		    	int thisToken = Integer.parseInt( st.nextToken() );
		    	
				// The separator goes only between octets, never after the last one.
				if ( i == 3 )
			    	rc = rc + TGlob.padStringR(Integer.toBinaryString( thisToken ), 8, '0');
				else
					rc = rc + TGlob.padStringR(Integer.toBinaryString( thisToken ), 8, '0') + sep;
		    }
	    }
	    catch (Exception ex )
	    {
	    	throw new InvalidInputException("Input is not a valid IP address");
	    }
	    
	    return rc;
    }

	/**
	 * This function accepts an IPv4 address as a string and returns its numeric
	* equivalent.  The 4 bytes of the IP address are encoded as an unsigned int.
     * @throws InvalidInputException
	 */
	public long ip2long( String addr ) throws InvalidInputException
	{
		if ( addr == null || addr.length() == 0 )
			throw new InvalidInputException( "Input is not a valid IP address" );

		String addr0 = addr.trim();
		StringTokenizer st = new StringTokenizer( addr0, ".");

		if ( st.countTokens() != 4 )
			throw new InvalidInputException("Input is not a valid IP address");

		long rc = 0;

		// Loop through the 4 tokens
		for ( int i=3; i>=0; i-- )
		{
			// A non-numeric token is rethrown as InvalidInputException.
			String thisToken = st.nextToken();
			try
			{
				rc = (long) (rc + Long.parseLong( thisToken ) * Math.pow( 256, i ));
			}
			catch( NumberFormatException ex )
			{
				throw new InvalidInputException("Input is not a valid IP address");
			}
		}

		return rc;
	}

	/**
	 * Converts a long to an IP address.
	 */
	public static String long2ip( long l )
	{
		if ( l == 0 )
			return "0.0.0.0";

		String x = Long.toHexString( l );
		x = TGlob.padStringR( x, 8, '0' );

	    if ( x.length() != 8 )
	    	return "0.0.0.0";

		StringBuffer rc = new StringBuffer( 20 );

		// Each pair of hex digits is one octet, so 0xC0A80001 becomes 192.168.0.1.
		rc.append( Integer.parseInt( x.substring( 0, 2), 16 )).append(".").append(
				Integer.parseInt( x.substring( 2, 4),16 )).append(".").append(
				Integer.parseInt( x.substring( 4, 6),16 )).append(".").append(
				Integer.parseInt( x.substring( 6, 8),16 ));

		return rc.toString();
	}
}
