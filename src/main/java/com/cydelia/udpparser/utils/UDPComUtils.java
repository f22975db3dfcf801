/*
 * Static helpers for reading raw datagram bytes: a one-byte checksum, conversions between bytes
 * and hex or char text in both directions, and little-endian readers for 16- and 32-bit integers
 * and floats. The methods do not depend on each other except that toFloat uses toInt32, and they
 * share only the logger. The try/catch helpers log or swallow errors and return a partial result
 * instead of throwing.
 */
package com.cydelia.udpparser.utils;

import app.logging.LogHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDPComUtils
{
	/**
	 * Public and not final; the conversion helpers pass it to LogHelper.logError.
	 */
	public static Logger LOGGER = LoggerFactory.getLogger(UDPComUtils.class);
	
	/**
	 * The byte sum wraps modulo 256 and the XOR with all ones complements it; {0x01,0x02} sums to
	 * 3 and yields 0xFC. If length exceeds the array, the swallowed exception returns the
	 * uncomplemented partial sum.
	 */
	public static byte calculateUDPCheckSum(byte argpIncommingBytes[], int length)
	{
		byte CheckSumValidator = 0;
		int i = 0 ;
		try
		{

				// One's complement of the sum of the first length bytes.
				for( i = 0; i < length ; i++ )
				{
					CheckSumValidator += argpIncommingBytes[i];
				}
				CheckSumValidator =(byte) (CheckSumValidator ^ 0xFFFFFFFF);
		}
		catch(Exception ex)
		{
		}
		return CheckSumValidator;
	}
	
	public static String byteArrayToHex(byte[] a)
	{
	   StringBuilder sb = new StringBuilder(a.length * 2);
	   try{
		   
	   for(int i=0 ; i < a.length; i++)
	   { 
		   byte b = a[i];
		   // Masking stops sign extension, so byte -1 prints as "ff", not "ffffffff".
		   sb.append(String.format("%02x", b & 0xff));
		}
	   }
	   catch(Exception ex){

		   LogHelper.logError(ex, LogHelper.newLogBuilder("byteArrayToHex error: "), LOGGER);
	   }
	   return sb.toString();
	}
	
	public static byte[]  hexStringToByteArray(String hexString) {
	    // An odd length drops the last character ("abc" gives {0xab}); a non-hex pair is logged
	    // and leaves the remaining bytes zero.
	    byte[] ret = new byte[hexString.length()/2];
	    try{
		    for (int i = 0; i < ret.length; i++) {
		        ret[i] = (byte) (Integer.parseInt(hexString.substring(2*i, 2*i+2), 16) & 0xFF);
		    }
	    }
	    catch(Exception ex)
	    {
	    	LogHelper.logError(ex, LogHelper.newLogBuilder("hexStringToByteArray error: "), LOGGER);
	    }
	    return ret;
	}
	
	
	public static byte[]  stringtoBuffer(char[] buffer)
	{
		byte[] ret = new byte[buffer.length];
		try{
			int i = 0;
			for (char ch: buffer) {
				// The cast keeps only the low 8 bits of each char.
				ret[i++] = (byte) ch;
			}
		}
		catch(Exception ex)
		{
			LogHelper.logError(ex, LogHelper.newLogBuilder("stringtoBuffer error: "), LOGGER);
		}
		return ret;
	}
	
	public static String buffertoString(byte[] buffer)
	{
	    StringBuilder sb = new StringBuilder();
		try{
			
			for (byte ch: buffer) {
	            // Masking maps each byte to char 0..255, so the result converts back unchanged
	            // through stringtoBuffer.
	            sb.append((char)(ch & 0xFF));
			}
		}
		catch(Exception ex)
		{
		}
	    return sb.toString() ;
	 }

	

	/**
	 * Little-endian: the first byte is low, so {0x34,0x12} gives 0x1234; startIndex+1 must be in
	 * range.
	 */
	public static short toInt16(byte[] bytes,int startIndex){
	      return (short) (((bytes[startIndex] & 0xFF) | ((bytes[startIndex + 1] & 0xFF) << 8)));
	}
	
	public static int toUInt16(byte[] bytes,int startIndex){
	      return (((bytes[startIndex] & 0xFF) | ((bytes[startIndex + 1] & 0xFF) << 8)));
	}
	
	/**
	 * The long casts keep the top byte unsigned, so {FF,FF,FF,FF} gives 4294967295.
	 */
	public static long toUInt32(byte[] bytes,int startIndex){
	      return (((long) (bytes[startIndex] & 0xFF) << 0) | ((long) (bytes[startIndex + 1] & 0xFF) << 8) | ((long) (bytes[startIndex + 2] & 0xFF) << 16) | ((long) (bytes[startIndex + 3] & 0xFF)) << 24 ) ; 
	}
	  
	/**
	 * The shift into bit 24 can set the sign bit; {FF,FF,FF,FF} gives -1.
	 */
	public static int toInt32(byte[] bytes,int startIndex){
	      return ((bytes[startIndex] & 0xFF) | ((bytes[startIndex + 1] & 0xFF) << 8) | ((bytes[startIndex + 2] & 0xFF) << 16) | ((bytes[startIndex + 3] & 0xFF) << 24) );
	}
		
	public static float toFloat(byte[] data,int startIndex)
	{
		// Reinterprets the little-endian bits as an IEEE 754 float; {00,00,80,3F} gives 1.0f.
		int i =  toInt32(data,startIndex);
		return Float.intBitsToFloat(i);
	}
	
	

}
