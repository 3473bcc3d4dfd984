/*
 * Reads and writes ints, longs and length-prefixed UTF-8 strings as raw bytes, using ByteMath for
 * the 4- and 8-byte conversions. A string is stored as a 4-byte byte count followed by that many
 * UTF-8 bytes.
 */
package com.velronia.commons.util;

import com.velronia.commons.internal.CommonsHelper;
import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryReadWrite {

	
	public static int readIntegerFromStream (InputStream pIn) throws IOException{
		new CommonsHelper();
		byte[] byta = new byte[4];
		for(int ii=0; ii<byta.length; ii++){
			int val = pIn.read();
			// End of stream before all 4 bytes yields -2000 instead of an exception;
			// readStringFromStream treats that value as end of stream.
			if(val == -1){
				return -2000;
			}
			byta[ii] = (byte) val;
		}
		return ByteMath.toInt(byta);
	}
	
	public static long readLongFromStream (InputStream pIn) throws VelroniaException, IOException{
		new CommonsHelper();
		byte[] byta = new byte[8];
		for(int ii=0; ii<byta.length; ii++){
			int val = pIn.read();
			// Unlike the int reader, a short read of a long throws.
			if(val == -1){
				throw new VelroniaException("EOF reached.");
			}
			byta[ii] = (byte) val;
		}
		return ByteMath.toLong(byta);
	}	
	
	public static String readStringFromStream (InputStream pIn) throws VelroniaException, IOException{
		int totalNumOfBytes = readIntegerFromStream (pIn);
		if (totalNumOfBytes == -2000){
			throw new VelroniaException("EOF reached.");
		}
		// The length counts bytes, not characters; a negative length other than -2000 makes this
		// allocation throw NegativeArraySizeException.
		byte[] byta = new byte[totalNumOfBytes];
		for(int ii=0; ii<byta.length; ii++){
			int val = pIn.read();
			if (val == -1){
				throw new VelroniaException("Unexpected EOF occurred. Total expected bytes: " + totalNumOfBytes + ", actual bytes: " + (ii+1));
			}
			byta[ii] = (byte) val;
		}
		return new String (byta, "UTF-8");
	}
	
	
	public static void writeInteger(OutputStream pOut, int pIntData) throws IOException{
		pOut.write(ByteMath.toByta(pIntData));
	}	
	
	public static void writeLong(OutputStream pOut, long pLongData) throws IOException{
		pOut.write(ByteMath.toByta(pLongData));
	}	
	
	public static void writeString(OutputStream pOut, String pStringData) throws IOException{
		// The byte count is written rather than String.length(), so multi-byte characters read
		// back whole.
		byte[] byta = pStringData.getBytes("UTF-8");
		writeInteger(pOut, byta.length);
		pOut.write(byta);
	}	
}
